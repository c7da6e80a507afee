/*
 * Computes hex fingerprints of the app's own signing certificates, as uppercase colon-separated
 * byte pairs. getSignatureHashes reads the signatures through the package manager and digests each
 * one with the requested algorithm. It stores the list in a static cache keyed only by algorithm
 * name, so later calls return that same list without reading again. getSha1 takes the first SHA1
 * entry from it.
 */
package com.gardatro.sound_reader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class SignatureUtils {
    public static final String MD5_ALGORITHM = "MD5";
    public static final String SHA1_ALGORITHM = "SHA1";
    public static final String SHA256_ALGORITHM = "SHA256";

    /**
     * Lives for the whole process and is never cleared, so a list built after a failed lookup,
     * even an empty one, is returned from then on.
     */
    private static HashMap<String, ArrayList<String>> signatureCache = new HashMap<String, ArrayList<String>>();

    /**
     * Returns "" when no hash was produced, otherwise the first certificate's fingerprint.
     */
    public static String getSha1(Context context) {
        ArrayList<String> sha1 = getSignatureHashes(context, SHA1_ALGORITHM);
        if (sha1 == null || sha1.size() == 0)
            return "";
        return sha1.get(0);
    }

    public static ArrayList<String> getSignatureHashes(Context context, String hashType) {
        if (context == null || hashType == null) {
            return null;
        }

        String packageName = context.getPackageName();
        if (packageName == null) {
            return null;
        }

        ArrayList<String> result = signatureCache.get(hashType);
        if (result != null) {
            return result;
        }
        result = new ArrayList<>();
        try {
            // If the lookup fails, sigs is null and sigs.length throws. The catch leaves result
            // empty, and that empty list is still cached below.
            Signature[] sigs = getPackageSignatures(context, packageName);
            for (int i = 0; i < sigs.length; i++) {
                // Stays "error!" when hashType matches none of the three constants, so an unknown
                // algorithm gives one "error!" entry per certificate, not an empty list.
                String certId = "error!";
                if (MD5_ALGORITHM.equals(hashType)) {
                    certId = digestSignatureColonHex(sigs[i], MD5_ALGORITHM);
                } else if (SHA1_ALGORITHM.equals(hashType)) {
                    certId = digestSignatureColonHex(sigs[i], SHA1_ALGORITHM);
                } else if (SHA256_ALGORITHM.equals(hashType)) {
                    certId = digestSignatureColonHex(sigs[i], SHA256_ALGORITHM);
                }
                result.add(certId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        signatureCache.put(hashType, result);
        return result;
    }

    private static String digestSignatureColonHex(Signature sig, String algo) {
        byte[] signature = sig.toByteArray();
        String result = "error!";
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            if (md != null) {
                byte[] digest = md.digest(signature);
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a zero-padded
                    // pair: byte 0x0A → 0x10A → "10a" → "0a" → "0A"; byte -1 → 0x1FF → "ff" →
                    // "FF".
                    sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3).toUpperCase());
                    sb.append(":");
                }
                // Cuts the trailing colon, so a 16-byte MD5 digest becomes 47 characters: 32 hex
                // digits and 15 colons.
                result = sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same digest, but lowercase with no separators, e.g. bytes 0x0A, 0xFF → "0aff".
     */
    private static String digestSignatureHex(Signature sig, String algo) {
        byte[] signature = sig.toByteArray();
        String result = "error!";
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            if (md != null) {
                byte[] digest = md.digest(signature);
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                }
                result = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Signature[] getPackageSignatures(Context context, String packageName) {
        Signature[] result = null;
        try {
            // Any exception here, including an unknown package name, leaves null for the caller.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            result = pkgInfo.signatures;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
