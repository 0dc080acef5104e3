/*
 * Click handler for configuration dialogs. Mode 0 fills the user and password fields with fixed
 * demo values. Any other mode saves the tile server picked in a radio group, updates the map,
 * closes the builder and refreshes any open dialog.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import dialog.DialogBuilder;

final class ConfigClickListener implements View.OnClickListener {

    public final int mode;
    final sTracksConfig config;
    final View view;
    final Object target;

    @Override
    public final void onClick(View v) {

        switch (mode) {

            case 0:
                ((EditText) view).setText("demo.user");
                ((EditText) target).setText("YOUR_PASSWORD");
                break;

            default:
                // radio button ids start at 3000
                int i = ((RadioGroup) view).getCheckedRadioButtonId() - 3000;
                config.tileServerHost = sTracksRoot.tileServerHosts[i];
                config.saveSettings(true);
                config.updateMap();

                ((DialogBuilder) target).dismiss();
                if (config.activeDialog != null)
                    config.activeDialog.refresh();
                break;
        }
    }

    public ConfigClickListener(sTracksConfig config, View view, Object target, int mode) {

        this.mode = mode;
        this.config = config;
        this.view = view;
        this.target = target;
    }
}
