package ads;

import nu.taltatia.bar.R;

public abstract class Ids {
    public static final int templateView = R.id.templateView;
}
