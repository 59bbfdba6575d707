/*
 * Setup page that shows three step images and a button that leads the user to the system
 * accessibility settings. The click handler tries three intents in turn: the accessibility page
 * pointed at NavigationBarService, then the plain accessibility page, then the main settings page.
 * It shows a toast and logs the error only when all three fail. Building the view also starts
 * CheckPermissionService, and once the view exists a MessageDialog is shown unless MessageDialog
 * reports it as acknowledged.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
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

import dialogs.MessageDialog;

import logging.ErrorLogger;

import nu.taltatia.bar.R;
import nu.taltatia.bar.service.CheckPermissionService;
import nu.taltatia.bar.service.NavigationBarService;

public class AccessibilityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_accessibility, container, false);

        ImageView s1 = view.findViewById(R.id.step_image1);
        ImageView s2 = view.findViewById(R.id.step_image2);
        ImageView s3 = view.findViewById(R.id.step_image3);
        // Glide.with(this) ties each image load to this fragment's lifecycle, so the loads stop
        // along with the fragment.
        Glide.with(this).load(R.drawable.step1).into(s1);
        Glide.with(this).load(R.drawable.step2).into(s2);
        Glide.with(this).load(R.drawable.step3).into(s3);

        Button button = view.findViewById(R.id.main_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each fallback opens a more general settings screen
                        try {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            // The "package/ClassName" form of NavigationBarService is passed both
                            // directly and inside the fragment-args bundle. If getContext() is null, the
                            // exception drops through to the next attempt.
                            final String component = getContext().getPackageName() + "/" + NavigationBarService.class.getName();
                            bundle.putString(":settings:fragment_args_key", component);
                            intent.putExtra(":settings:fragment_args_key", component);
                            intent.putExtra(":settings:show_fragment_args", bundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            try {
                                // Second attempt: the same action without the extras that point at
                                // the service.
                                Intent i2 = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i2);
                            } catch (Exception e2) {
                                try {
                                    // Third attempt: the top-level settings screen.
                                    Intent i2 = new Intent(Settings.ACTION_SETTINGS);
                                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i2);
                                } catch (Exception ex) {
                                    // Reached only when all three launches threw; the user is
                                    // asked to enable the service by hand, and only the last
                                    // exception is logged.
                                    Toast.makeText(getContext(), "Please activate accessibility service manually." , Toast.LENGTH_SHORT).show();
                                    ErrorLogger.log(ex);
                                }
                            }
                        }
                    }
                });

            // Runs on every view creation; any exception from startService is swallowed so the
            // view is still returned.
            Context activity = getActivity();

            if (activity != null) {
                try {
                    activity.startService(new Intent(activity, CheckPermissionService.class));
                } catch (Exception e) {
                }
            }

        return view;
    }

    @Override
    public  void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        // The dialog appears each time the view is created until MessageDialog.isAcknowledged
        // returns true for this context.
        boolean acknowledged = MessageDialog.isAcknowledged(context);

        if(!acknowledged){
            new MessageDialog(context, R.string.accessibility_dialog_message).show();
        }
    }
}
