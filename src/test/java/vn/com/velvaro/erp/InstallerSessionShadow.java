package vn.com.velvaro.erp;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Keeps what the app writes into an install session and where it wants the result, so that a
 * test can answer as the installer does. Robolectric's session drops the bytes and answers at once.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
    static ByteArrayOutputStream written;
    static IntentSender committed;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        written = new ByteArrayOutputStream();
        return new FilterOutputStream(super.openWrite(name, offset, length)) {
            @Override
            public void write(int value) throws IOException {
                written.write(value);
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender receiver) {
        committed = receiver;
    }
}
