/*
 * Writes a fixed sample CSV into the document Uri handed to it and returns Boolean true on
 * success, with no suspension points.
 */
package app.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;

import android.net.Uri;

import com.belvovex.sender.SettingsActivity;

import java.io.OutputStream;

public final class TemplateWriteCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Uri uri;
    public final SettingsActivity activity;

    public TemplateWriteCoroutine(SettingsActivity settingsActivity, Uri uri, Continuation continuation) { super(2, continuation); this.activity = settingsActivity; this.uri = uri; }
    @Override
    public final Continuation create(Object value, Continuation continuation) { return new TemplateWriteCoroutine(this.activity, this.uri, continuation); }
    @Override
    public final Object invoke(Object scope, Object continuation) { return ((TemplateWriteCoroutine)this.create(scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE); }
    /**
     * The result is false when openOutputStream gives null or any Exception occurs, including
     * during writing. The sample uses CRLF line endings and the header hp,nama,text. Message
     * fields containing commas are double-quoted, and the first row includes the {nama}
     * placeholder. closeFinally closes the stream on both paths. throwOnFailure runs outside the
     * try, so a failed resume propagates.
     */
    @Override
    public final Object invokeSuspend(Object result) { ResultKt.throwOnFailure(result); try { OutputStream outputStream = activity.getContentResolver().openOutputStream(uri); if(outputStream == null) { return false; }else { try { byte[] data = "hp,nama,text\r\n080000000001,Andi Pratama,\"Selamat Ulang Tahun {nama}, semoga panjang umur dan sehat selalu!\"\r\n080000000002,Sari Utami,\"Selamat ulang tahun! Semoga semua harapan tercapai.\"\r\n".getBytes(Charsets.UTF_8); outputStream.write(data); }catch(Throwable throwable) { try { throw throwable; } finally { CloseableKt.closeFinally(outputStream, throwable);  } } CloseableKt.closeFinally(outputStream, null); return true; } }catch(Exception e) { return false; } }

}
