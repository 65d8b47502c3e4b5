/*
 * Looks up the key field, email field and activate button of the licence layout once, so
 * LicenseActivity can reach them as fields.
 */
package databinding;

import android.view.View;
import android.widget.Button;

import com.belvovex.sender.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Hand-made view binding of R.layout.activity_license.
 */
public final class ActivityLicenseBinding {
    public final TextInputEditText keyInput;
    public final TextInputEditText emailInput;
    public final Button activateButton;

    /**
     * The ids are searched only inside rootView, which must be the inflated activity_license
     * layout.
     */
    public ActivityLicenseBinding(View rootView) {
        this.keyInput = rootView.findViewById(R.id.etLicenseKey);
        this.emailInput = rootView.findViewById(R.id.etLicenseEmail);
        this.activateButton = rootView.findViewById(R.id.btnActivate);
    }
}
