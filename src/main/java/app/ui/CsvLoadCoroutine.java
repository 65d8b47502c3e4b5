/*
 * Builds the coroutine body that loads CSV rows from one of three sources, picked by the
 * activity's source type. A spreadsheet link is rewritten into a CSV export URL and fetched
 * through CsvSource.fetch. An API URL is passed straight to CsvSource.loadApi. A picked file is
 * read through the ContentResolver. Fetched or read text is parsed with CsvSource.parseCsv. The
 * result is either an ErrorResult with a user-facing message or a RowsResult, except on the API
 * path, where loadApi's own result is returned unchanged. The body has no suspension points, so it
 * runs to completion in one call.
 */
package app.ui;

import android.net.Uri;

import com.belvovex.sender.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.CsvSource;
import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import result.ErrorResult;
import result.FailureResult;
import result.RowsResult;
import result.TextResult;

public final class CsvLoadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

   public final MainActivity activity;

   public CsvLoadCoroutine(MainActivity activity, Continuation continuation) {
      // Arity 2 matches the Function2 shape: a scope and a continuation.
      super(2, continuation);
      this.activity = activity;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      // Each start gets a fresh instance bound to the same activity; the value argument is
      // ignored.
      return new CsvLoadCoroutine(this.activity, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      // Runs the body immediately with Unit, and its return value is the coroutine's result.
      return ((CsvLoadCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         // Rethrows if the coroutine was resumed with a failure; the outer catch passes it on
         // unchanged.
         ResultKt.throwOnFailure(result);
         // Source 1 is a spreadsheet URL and 2 is a picked file. Any other value reads the API URL
         // field.
         int sourceType = activity.getSourceType();
         if (sourceType == 1) {
            String sheetUrl = StringsKt.trim(String.valueOf(activity.binding.etSheetUrl.getText())).toString();
            if (sheetUrl.length() == 0) {
               return new ErrorResult("URL Spreadsheet kosong");
            }
            String sheetName = StringsKt.trim(String.valueOf(activity.binding.etSheetTab.getText())).toString();
            if (sheetName.length() == 0) {
               // A blank tab name becomes null, so no sheet parameter is added below.
               sheetName = null;
            }
            String spreadsheetCsvUrl = null;
            String trimmedUrl = StringsKt.trim(sheetUrl).toString();
            // A gviz link keeps its query only if it already asks for CSV output. Otherwise
            // everything from the first "?" is replaced, so "…/gviz/tq?gid=0" becomes
            // "…/gviz/tq?tqx=out:csv". That guarantees a query exists before "&sheet=" is
            // appended.
            if (StringsKt.contains(trimmedUrl, "/gviz/tq", false)) {
               if (!StringsKt.contains(trimmedUrl, "tqx=out:csv", false)) {
                  trimmedUrl = StringsKt.substringBefore(trimmedUrl, "?", trimmedUrl).concat("?tqx=out:csv");
               }
               if (sheetName != null && !StringsKt.isBlank(sheetName)) {
                  spreadsheetCsvUrl = trimmedUrl + "&sheet=" + URLEncoder.encode(sheetName, "UTF-8");
               } else {
                  spreadsheetCsvUrl = trimmedUrl;
               }
            } else {
               // Any other link must contain a spreadsheet ID. For example,
               // "…/spreadsheets/d/abc_1/edit" yields the export URL for ID "abc_1". If the
               // pattern does not match, spreadsheetCsvUrl stays null.
               Pattern pattern = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)");
               Matcher matcher = pattern.matcher(trimmedUrl);
               if (matcher.find(0)) {
                  String sheetId = matcher.group(1);
                  StringBuilder builder = new StringBuilder("https://docs.google.com/spreadsheets/d/");
                  builder.append(sheetId);
                  builder.append("/gviz/tq?tqx=out:csv");
                  if (sheetName != null && !StringsKt.isBlank(sheetName)) {
                     builder.append("&sheet=");
                     builder.append(URLEncoder.encode(sheetName, "UTF-8"));
                  }
                  spreadsheetCsvUrl = builder.toString();
               }
            }
            if (spreadsheetCsvUrl == null) {
               return new ErrorResult("URL Spreadsheet tidak dikenali");
            }
            Object fetched = CsvSource.fetch(spreadsheetCsvUrl);
            // fetch yields either a FailureResult or a TextResult; any other type throws
            // NoWhenBranchMatchedException.
            if (fetched instanceof FailureResult) {
               return new ErrorResult(((FailureResult) fetched).message);
            }
            if (!(fetched instanceof TextResult)) {
               throw new NoWhenBranchMatchedException();
            }
            List rows = CsvSource.parseCsv(((TextResult) fetched).text);
            // An empty parse counts as an error, so a RowsResult always holds at least one row.
            return rows.isEmpty() ? new ErrorResult("Tidak ada baris data valid di CSV") : new RowsResult(rows);
         } else if (sourceType != 2) {
            // No emptiness check is done here; whatever loadApi returns is passed through.
            return CsvSource.loadApi(StringsKt.trim(String.valueOf(activity.binding.etApiUrl.getText())).toString());
         } else {
            Uri uri = activity.selectedFileUri;
            if (uri == null) {
               return new ErrorResult("Belum memilih file CSV");
            }
            try {
               InputStream inputStream = activity.getContentResolver().openInputStream(uri);
               // openInputStream can return null instead of throwing, so that case gets its own
               // message.
               if (inputStream == null) {
                  return new ErrorResult("Tidak bisa membuka file");
               }
               String readAll;
               // The stream is closed on both the success and failure paths. closeFinally attaches
               // a close failure to the original throwable rather than hiding it.
               try {
                  InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                  readAll = TextStreamsKt.readText(new BufferedReader(inputStreamReader));
               } catch (Throwable throwable) {
                  try {
                     throw throwable;
                  } finally {
                     CloseableKt.closeFinally(inputStream, throwable);
                  }
               }
               CloseableKt.closeFinally(inputStream, null);
               List rows = CsvSource.parseCsv(readAll);
               return rows.isEmpty() ? new ErrorResult("Tidak ada baris data valid di CSV") : new RowsResult(rows);
            } catch (Exception e) {
               return new ErrorResult("Gagal baca file: " + e.getMessage());
            }
         }
      } catch (Throwable throwable) {
         // Rethrows the throwable as is, without wrapping it.
         throw sneakyThrow(throwable);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so the original throwable is thrown and the
      // method never returns. Its RuntimeException return type only lets callers write "throw
      // sneakyThrow(...)".
      throw (T) thrown;
   }
}
