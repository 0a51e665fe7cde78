/*
 * Reads facts about the running app's own package through the PackageManager: whether it is signed
 * with the Android debug certificate, and its version name. getInstance resolves the application
 * context and passes its package manager and package name to the private constructor, which stores
 * them in static fields. Because those fields are static, each getInstance call replaces the
 * values that every existing instance reads.
 */
package com.aa3.easybillsreminder.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ApplicationConfigurations
{

    private static PackageManager _packageManager;
    private static String _packageName;

    public static ApplicationConfigurations getInstance(Context context) throws IllegalArgumentException
    {

        // A null context fails at once with IllegalArgumentException instead of a
        // NullPointerException further on.
        if (context == null)
            throw new IllegalArgumentException("The context parameter cannot be null");

        Context appContext = context.getApplicationContext();
        return new ApplicationConfigurations(appContext.getPackageManager(), appContext.getPackageName());
    }

    private ApplicationConfigurations()
    {
        // Blocks construction without a package manager and package name.
        throw new UnsupportedOperationException();
    }

    private ApplicationConfigurations(PackageManager packageManager, String packageName)
    {
        _packageManager = packageManager;
        _packageName = packageName;
    }

    private static final String PRODUCTION_MODE = "productionMode";
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    public  boolean isDebuggable()
    {
        try
        {

            // GET_SIGNATURES is the flag that fills pinfo.signatures with the signing
            // certificates.
            PackageInfo pinfo = _packageManager.getPackageInfo(_packageName, PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; i < signatures.length; i++)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // Compares against the subject name the Android SDK gives its generated debug
                // certificate; the first certificate with that subject returns true.
                boolean b_debug_signed = cert.getSubjectX500Principal().equals(DEBUG_DN);

                if (b_debug_signed) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package or an unparsable certificate is reported as not debuggable rather
            // than thrown.
            return false;
        } catch (CertificateException e) {
            return false;
        }
        return false;
    }


    public  String getVersionName()
    {
        try
        {
            // Flags 0 are enough because only versionName is read; a missing package yields an
            // empty string.
            return  _packageManager.getPackageInfo(_packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException nnf)
        {
           return "";
        }

    }
}
