package app.ui;

import android.net.Uri;

import com.belvovex.sender.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.StringUtils;
import databinding.ActivityMainBinding;
import result.ErrorResult;
import result.FailureResult;
import result.RowsResult;
import result.TextResult;

/**
 * Loads birthday rows from the source chosen in MainActivity. It returns an ErrorResult carrying a
 * user message, or a RowsResult that is never empty.
 */
public final class CsvLoadCoroutine extends g3.i_2 implements l3.p_2 {

   public final MainActivity selfL;

   public CsvLoadCoroutine(MainActivity mainActivity, e3.e_2 continuation) {
      super(continuation);
      this.selfL = mainActivity;
   }

   @Override
   public final e3.e_2 create(Object obj, e3.e_2 continuation) {
      return new CsvLoadCoroutine(this.selfL, continuation);
   }

   @Override
   public final Object invoke(Object obj, Object obj2) {
      return ((CsvLoadCoroutine) create((s3.x_2) obj, (e3.e_2) obj2)).invokeSuspend(c3.h_2.a);
   }

   @Override
   public final Object invokeSuspend(Object obj) {
      try {
         d2.k_2.H(obj);
         int i = MainActivity.initialValue;
         MainActivity mainActivity = this.selfL;
         // Source 1 is a spreadsheet URL and 2 is a picked file. Any other value reads the manual
         // text box.
         int sourceType = mainActivity.getSourceType();
         if (sourceType == 1) {
            ActivityMainBinding activityMainBinding = mainActivity.binding;
            String obj3 = r3.f_2.d1(String.valueOf(activityMainBinding.sheetUrlInput.getText())).toString();
            if (obj3.length() == 0) {
               return new ErrorResult("URL Spreadsheet kosong");
            }
            ActivityMainBinding activityMainBinding2 = mainActivity.binding;
            String obj4 = r3.f_2.d1(String.valueOf(activityMainBinding2.sheetNameInput.getText())).toString();
            // A blank sheet name adds no sheet parameter.
            if (obj4.length() == 0) {
               obj4 = null;
            }
            String spreadsheetCsvUrl = null;
            String trimmedUrl = r3.f_2.d1(obj3).toString();
            // A URL already on the gviz endpoint is reused. tqx=out:csv is added only when it is
            // missing, so the response is CSV.
            if (r3.f_2.V0(trimmedUrl, "/gviz/tq")) {
               if (!r3.f_2.V0(trimmedUrl, "tqx=out:csv")) {
                  trimmedUrl = r3.f_2.c1(trimmedUrl, "?").concat("?tqx=out:csv");
               }
               if (obj4 != null && !r3.f_2.Y0(obj4)) {
                  // The sheet name is URL-encoded. For example, "Data Mei" becomes Data+Mei.
                  spreadsheetCsvUrl = trimmedUrl + "&sheet=" + URLEncoder.encode(obj4, "UTF-8");
               } else {
                  spreadsheetCsvUrl = trimmedUrl;
               }
            } else {
               // Otherwise the ID is taken from a normal sheet link and rebuilt as a gviz CSV URL.
               // For example, .../spreadsheets/d/abc_1-X/edit gives abc_1-X.
               Pattern pattern = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)");
               Matcher matcher = pattern.matcher(trimmedUrl);
               r3.c_2 match;
               if (!matcher.find(0)) {
                  match = null;
               } else {
                  match = new r3.c_2(matcher, trimmedUrl);
               }
               if (match != null) {
                  // group values are created on first access
                  if (match.b == null) {
                     match.b = new r3.b_2(match);
                  }
                  r3.b_2 groupValues = match.b;
                  e3.h_2.s(groupValues);
                  String sheetId = (String) groupValues.get(1);
                  StringBuilder builder = new StringBuilder("https://docs.google.com/spreadsheets/d/");
                  builder.append(sheetId);
                  builder.append("/gviz/tq?tqx=out:csv");
                  if (obj4 != null && !r3.f_2.Y0(obj4)) {
                     builder.append("&sheet=");
                     builder.append(URLEncoder.encode(obj4, "UTF-8"));
                  }
                  spreadsheetCsvUrl = builder.toString();
               }
            }
            // If neither URL form matched, no request is made.
            if (spreadsheetCsvUrl == null) {
               return new ErrorResult("URL Spreadsheet tidak dikenali");
            }
            e3.h_2 fetchUrl = e3.h_2.M(spreadsheetCsvUrl);
            if (fetchUrl instanceof FailureResult) {
               return new ErrorResult(((FailureResult) fetchUrl).message);
            }
            // Only failure and text results are expected from the fetch. Anything else is treated
            // as unreachable.
            if (!(fetchUrl instanceof TextResult)) {
               throw new c3.g_2();
            }
            List parseCsv = e3.h_2.t0(((TextResult) fetchUrl).text);
            // An empty parse becomes an error, so callers never receive zero rows.
            return parseCsv.isEmpty() ? new ErrorResult("Tidak ada baris data valid di CSV") : new RowsResult(parseCsv);
         } else if (sourceType != 2) {
            ActivityMainBinding activityMainBinding3 = mainActivity.binding;
            return e3.h_2.L(r3.f_2.d1(String.valueOf(activityMainBinding3.manualInput.getText())).toString());
         } else {
            Uri uri = mainActivity.selectedFileUri;
            if (uri == null) {
               return new ErrorResult("Belum memilih file CSV");
            }
            try {
               InputStream openInputStream = mainActivity.getContentResolver().openInputStream(uri);
               // The content resolver can return null instead of throwing.
               if (openInputStream == null) {
                  return new ErrorResult("Tidak bisa membuka file");
               }
               String readAll;
               try {
                  Charset charset = r3.a_2.a;
                  InputStreamReader inputStreamReader = new InputStreamReader(openInputStream, charset);
                  readAll = e3.h_2.B0((Object) inputStreamReader instanceof BufferedReader ? (BufferedReader) (Object) inputStreamReader : new BufferedReader(inputStreamReader, 8192));
               } catch (Throwable throwable) {
                  try {
                     throw throwable;
                  } finally {
                     // The stream is closed on both paths, and the read failure is passed along
                     // when there is one.
                     e3.h_2.z(openInputStream, throwable);
                  }
               }
               e3.h_2.z(openInputStream, (Throwable) null);
               List parseCsv2 = e3.h_2.t0(readAll);
               return parseCsv2.isEmpty() ? new ErrorResult("Tidak ada baris data valid di CSV") : new RowsResult(parseCsv2);
            } catch (Exception e) {
               // Any open, permission or read failure becomes a user message instead of escaping
               // the coroutine.
               return new ErrorResult(StringUtils.concat("Gagal baca file: ", e.getMessage()));
            }
         }
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
