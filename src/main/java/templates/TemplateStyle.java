/*
 * Builder.build always returns a new TemplateStyle, with no options set on it.
 */
package templates;

/**
 * How a TemplateView looks; the default builder gives the template's own look.
 */
public class TemplateStyle {

    public static class Builder {
        public TemplateStyle build() {
            return new TemplateStyle();
        }
    }
}
