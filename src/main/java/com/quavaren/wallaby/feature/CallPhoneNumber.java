/*
 * Opens the phone dialer prefilled with the number from the feature's "number" setting when the
 * feature is selected. If no app can handle the dial intent, an alert dialog shows the number
 * together with a message from the app resources instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class CallPhoneNumber extends EmptyFeature {

    protected String _phoneNumber;

    public CallPhoneNumber(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
                           @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                           @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
                           @NonNull JsonObject settings) {
        super(id, name, FeatureType.CALL_PHONE_NUMBER, displayType, iconUrl, tags, feedUrl, maxItemsToShow,
                detailDisplayType, reservedGroups, settings);

        _phoneNumber = getSettingString("number");
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // ACTION_DIAL only fills in the dialer and leaves placing the call to the user, so no call
        // permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
        // resolveActivity returns null when no installed activity handles the intent; calling
        // startActivity in that case would throw ActivityNotFoundException, which is why the
        // dialog is shown instead.
        if (callIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(callIntent);
        } else {
            fsi.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(_phoneNumber, context.getString(R.string.feature_call_phone_number_no_dial), false));
        }
    }
}
