package app.ui;

import android.net.Uri;

import com.belvovex.sender.SettingsActivity;

import java.io.OutputStream;

/**
 * Writes a sample CSV template to the chosen Uri. It returns true after writing, and false if the
 * stream is null or anything throws.
 */
public final class TemplateWriteCoroutine extends g3.i_2 implements l3.p_2 {
    public final Uri uri;
    public final SettingsActivity activity;

    public TemplateWriteCoroutine(SettingsActivity settingsActivity, Uri uri, e3.e_2 continuation) { super(continuation); this.activity = settingsActivity; this.uri = uri; }
    @Override
    public final e3.e_2 create(Object obj, e3.e_2 continuation) { return new TemplateWriteCoroutine(this.activity, this.uri, continuation); }
    @Override
    public final Object invoke(Object obj, Object obj2) { return ((TemplateWriteCoroutine)this.create((s3.x_2)obj, (e3.e_2)obj2)).invokeSuspend(c3.h_2.a); }
    /**
     * Rows end in CRLF, and text fields are quoted because they contain commas. The {nama} token
     * is written literally.
     */
    @Override
    public final Object invokeSuspend(Object obj) { d2.k_2.H(obj); Uri u = this.uri; int i = SettingsActivity.defaultValue; SettingsActivity settingsActivity = this.activity; settingsActivity.getClass(); try { OutputStream outputstream = settingsActivity.getContentResolver().openOutputStream(u); if(outputstream == null) { return false; }else { try { byte[] data = "hp,nama,text\r\n080000000001,Andi Pratama,\"Selamat Ulang Tahun {nama}, semoga panjang umur dan sehat selalu!\"\r\n080000000002,Sari Utami,\"Selamat ulang tahun! Semoga semua harapan tercapai.\"\r\n".getBytes(r3.a_2.a); e3.h_2.u(data, "getBytes(...)"); outputstream.write(data); }catch(Throwable throwable) { try { throw throwable; } finally { e3.h_2.z(outputstream, throwable);  } } e3.h_2.z(outputstream, null); c3.h_2 u1 = c3.h_2.a; if(u1 != null) { return true; }else return false; } }catch(Exception e) { return false; } }

}
