/*
 * Records one finished send session on the UI thread, as posted by MainClickListener's stop path.
 * It appends a timestamped entry with the total, sent and failed counts to a JSON array stored in
 * shared preferences. It keeps at most 20 entries, logs the outcome and shows a summary toast.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.belvovex.sender.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionLogTask implements Runnable {

   public final int failed;

   public final MainActivity activity;
   public final int total;
   public final int sent;

   public SessionLogTask(MainActivity activity, int total, int sent, int failed) {
      this.activity = activity;
      this.total = total;
      this.sent = sent;
      this.failed = failed;
   }

   @Override
   public final void run() {
      try {
         SharedPreferences sharedPreferences = activity.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE);
         String json = sharedPreferences.getString("session_history", "[]");
         if (json == null) {
            json = "[]";
         }
         // Malformed stored JSON throws here and is reported by the catch below; the history is
         // then left unchanged.
         JSONArray history = new JSONArray(json);
         JSONObject session = new JSONObject();
         session.put("waktu", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
         session.put("total", total);
         session.put("terkirim", sent);
         session.put("gagal", failed);
         history.put(session);
         // The oldest entries are dropped from the front. For example, 20 stored entries plus the
         // new one gives 21, and removing index 0 leaves 20.
         while (history.length() > 20) {
            history.remove(0);
         }
         sharedPreferences.edit().putString("session_history", history.toString()).apply();
         activity.appendLog("Log tersimpan - Total: " + total + ", Terkirim: " + sent + ", Gagal: " + failed);
      } catch (Exception e) {
         activity.appendLog("Gagal menyimpan log: " + e.getMessage());
      }
      // Runs after the try block, so the toast appears whether or not saving succeeded.
      Toast.makeText(activity, "Selesai. Total: " + total + ", Terkirim: " + sent + ", Gagal: " + failed, Toast.LENGTH_LONG).show();
   }
}
