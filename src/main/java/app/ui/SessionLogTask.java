package app.ui;

import runtime.RuntimeHelpers;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.belvovex.sender.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appends one session summary (total, sent, failed) to the JSON history in preferences, then shows
 * a toast. It touches views, so it runs on the UI thread.
 */
public final class SessionLogTask implements Runnable {

   public final int failed;

   public final MainActivity activity;
   public final int total;
   public final int sent;

   public SessionLogTask(MainActivity mainActivity, int i, int i2, int i3) {
      this.activity = mainActivity;
      this.total = i;
      this.sent = i2;
      this.failed = i3;
   }

   @Override
   public final void run() {
      int i = this.total;
      int i2 = this.sent;
      int i3 = this.failed;
      int i4 = MainActivity.DEFAULT_SOURCE_TYPE;
      MainActivity mainActivity = this.activity;
      RuntimeHelpers.checkNotNullParameter(mainActivity, "this$0");
      try {
         SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("belvovex_sender", 0);
         String string = sharedPreferences.getString("session_history", "[]");
         // This fallback ensures JSONArray always receives valid JSON.
         if (string == null) {
            string = "[]";
         }
         JSONArray jSONArray = new JSONArray(string);
         JSONObject jSONObject = new JSONObject();
         jSONObject.put("waktu", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
         jSONObject.put("total", i);
         jSONObject.put("terkirim", i2);
         jSONObject.put("gagal", i3);
         jSONArray.put(jSONObject);
         // History is capped at 20 entries with the oldest removed first, so a 21st session drops
         // index 0.
         while (jSONArray.length() > 20) {
            jSONArray.remove(0);
         }
         sharedPreferences.edit().putString("session_history", jSONArray.toString()).apply();
         mainActivity.appendLog("Log tersimpan - Total: " + i + ", Terkirim: " + i2 + ", Gagal: " + i3);
      } catch (Exception e) {
         mainActivity.appendLog("Gagal menyimpan log: " + e.getMessage());
      }
      Toast.makeText(mainActivity, "Selesai. Total: " + i + ", Terkirim: " + i2 + ", Gagal: " + i3, 1).show();
   }
}
