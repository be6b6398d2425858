/*
 * Launches an external barcode scanner through an implicit SCAN intent, then turns the text it
 * returns into an asset card ID that exists in the local database. startScanning must run first;
 * the calling activity then hands the result Intent it receives to getKartaIdAndCheck, which
 * returns null after showing a message for any problem.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.content.Intent;

public class Barcode {
    public static boolean startScanning(Activity activity, int requestCode) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // When no installed app handles the SCAN action, the user is told so and the value
        // returned by showAsyncMsg becomes the result.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return Utils.showAsyncMsg(activity, "Nebolá nájdená aplikácia na čítanie čiarového kódu");
        }

        // A zero duration asks the scanner to return its result at once.
        intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);

        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    public static String getKartaIdAndCheck(Activity activity, Intent data, DataSql dataSql) {
        try {
            String kartaID = data.getStringExtra("SCAN_RESULT");
            if ((kartaID == null) || (kartaID.length() == 0)) {
                Utils.showAsyncMsg(activity, "Nebol načítaný žiaden čiarový kód.");
                return null;
            }
            // The "IMA@" prefix is optional, e.g. "IMA@00123" becomes "00123" while "00123" is
            // used as is.
            if (kartaID.startsWith("IMA@")) {
                kartaID = kartaID.substring(4);
            }

            if (!dataSql.existsKarta(kartaID)) {
                Utils.showAsyncMsg(activity, "Karta s inventárnym číslom " + kartaID + " neexistuje.");
                return null;
            }

            return kartaID;
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
            return null;
        }
    }
}
