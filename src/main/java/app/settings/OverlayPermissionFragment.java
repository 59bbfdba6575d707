/*
 * Setup page that shows three step images and a button that opens the system screen for granting
 * this app permission to draw over other apps. Building the view also starts CheckOverAppService
 * and ignores any exception, so the view is still returned.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import nu.taltatia.bar.R;
import nu.taltatia.bar.service.CheckOverAppService;

public class OverlayPermissionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_overlay_permission, container, false);

        ImageView s1 = view.findViewById(R.id.step_image1);
        ImageView s2 = view.findViewById(R.id.step_image2);
        ImageView s3 = view.findViewById(R.id.step_image3);
        Glide.with(this).load(R.drawable.step1).into(s1);
        Glide.with(this).load(R.drawable.step4).into(s2);
        Glide.with(this).load(R.drawable.step5).into(s3);

        Button button = view.findViewById(R.id.main_button);

        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The per-app overlay settings screen is opened only from API 23 (M); on
                        // older versions the click does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Open the draw-over-apps permission screen for this app
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getContext().getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(getContext(), "Can't open settings. Please set permission manually.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });


        // Runs every time the view is created; calling startService on a service that is already
        // running does not create a second instance.
        Context activity = getActivity();
        if (activity != null) {
            try {
                activity.startService(new Intent(activity, CheckOverAppService.class));
            } catch (Exception e) {
            }
        }
        return view;
    }
}
