/*
 * Holds the main screen's views as final fields. Each one is set from a constructor argument, not
 * found by id here.
 */
package databinding;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Hand-made view binding of R.layout.activity_main. MainActivity looks the views up and builds it.
 */
public final class ActivityMainBinding {
    /**
     * This is the container for the file-source inputs; boxSheet below is its counterpart for the
     * sheet source.
     */
    public final LinearLayout boxFile;
    public final LinearLayout boxSheet;
    public final Button btnKirim;
    public final Button btnPilihFile;
    public final Button btnSetting;
    /**
     * Toggling this box enables or disables etManualText through ManualModeListener.
     */
    public final CheckBox cbManual;
    public final TextInputEditText etApiUrl;
    public final TextInputEditText etManualText;
    public final TextInputEditText etSheetTab;
    public final TextInputEditText etSheetUrl;
    public final RadioGroup rgSumber;
    /**
     * This is the list that shows the send log.
     */
    public final RecyclerView rvLog;
    /**
     * This shows the picked CSV's name, which FilePickedCallback sets.
     */
    public final TextView tvNamaFile;

    /**
     * The arguments are positional and several share a type. Swapping, for example, etApiUrl and
     * etSheetUrl still compiles but binds the wrong views.
     */
    public ActivityMainBinding(ScrollView rootView, LinearLayout boxFile, LinearLayout boxSheet, Button btnKirim, Button btnPilihFile, Button btnSetting, CheckBox cbManual, TextInputEditText etApiUrl, TextInputEditText etManualText, TextInputEditText etSheetTab, TextInputEditText etSheetUrl, RadioGroup rgSumber, RecyclerView rvLog, TextView tvNamaFile) {
        this.boxFile = boxFile;
        this.boxSheet = boxSheet;
        this.btnKirim = btnKirim;
        this.btnPilihFile = btnPilihFile;
        this.btnSetting = btnSetting;
        this.cbManual = cbManual;
        this.etApiUrl = etApiUrl;
        this.etManualText = etManualText;
        this.etSheetTab = etSheetTab;
        this.etSheetUrl = etSheetUrl;
        this.rgSumber = rgSumber;
        this.rvLog = rvLog;
        this.tvNamaFile = tvNamaFile;
    }
}
