/*
 * Shared static helpers for the app's screens: toasts and dialogs for messages, errors and yes/no
 * questions, text checks, letter folding to ASCII, random and time-based ID strings, stream
 * reading, quiet closing and number parsing. Every method is stateless and works only on its
 * arguments and the constant tables. The methods that show something must run where the given
 * Activity can display UI.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;

public final class Utils {
	public static final char NO_BREAK_SPACE = 160;

	/**
	 * Shows a long toast centred on screen and always returns false.
	 */
	public static boolean showAsyncMsg(Activity activity, String msg) {
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return false;
	}

	/**
	 * Moves focus to the given view before showing the centred toast, then always returns false.
	 */
	public static boolean showAsyncNovalid(Activity activity, String msg,
			View viewFocus) {
		viewFocus.requestFocus();
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return false;
	}

	/**
	 * Logs the throwable with its stack trace, shows the cause chain in a modal dialog, and always
	 * returns false.
	 */
	public static boolean showAsyncException(Activity activity, Throwable t) {
		Log.d("UTILS", "showAsyncException", t);
		showAsyncMsgWindow(activity, "Chyba", exceptionTextFull(t));
		return false;
	}

	/**
	 * Builds one line per throwable in the cause chain, outermost first; for example an Exception
	 * "x" caused by an IOException "y" gives "x\njava.io.IOException: y".
	 */
	public static String exceptionTextFull(Throwable t) {
		StringBuilder sb = new StringBuilder();
		addExceptionInfoRecursive(sb, t, 0);
		return sb.toString();
	}

	private final static String EXCEPTION_IGNORE ="java.lang.Exception: ";

	/**
	 * Stops with "\n..." after depth 50, so a very long cause chain cannot grow the text or the
	 * stack without limit.
	 */
	private static void addExceptionInfoRecursive(StringBuilder sb, Throwable t,
			int deep) {
		if (deep > 50) {
			sb.append("\n...");
			return;
		}
		String msg = t.toString().trim();

		// A plain Exception shows only its message, while other types keep their class name in
		// front.
		if (msg.startsWith(EXCEPTION_IGNORE )) {
			msg = msg.substring(EXCEPTION_IGNORE .length());
		}
		sb.append(msg);
		if (t.getCause() != null) {
			sb.append('\n');
			addExceptionInfoRecursive(sb, t.getCause(), deep + 1);
		}
	}

	public static void showAsyncMsgWindow(Activity activity, String title,
			String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setNegativeButton("Ok", new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same as the four-argument form, but "Nie" only closes the dialog.
	 */
	public static void showAsyncAsk(final Activity activity, String msg,
			final Runnable yes) {
		showAsyncAsk(activity, msg, yes, null);
	}

	/**
	 * The dialog closes before the chosen callback runs, and a null callback only closes it.
	 */
	public static void showAsyncAsk(final Activity activity, String msg,
			final Runnable yes, final Runnable no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg);
		builder.setPositiveButton("Áno", new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (yes != null){
					yes.run();
				}

			}
		});
		builder.setNegativeButton("Nie", new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (no != null){
					no.run();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static boolean isEmpty(TextView v) {
		return isEmpty(v.getText());
	}

	/**
	 * Null and zero length both count as empty.
	 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Each letter maps by position to the letter at the same index in ASCII, so the two strings
	 * must stay the same length and in the same order.
	 */
	private static final String UNICODE = "ÁÄČĎÉĚËÍĹĽŇÓÔÖŔŘŠŤÚŮÜÝŽáäčďéěëíĺľňóôöŕřšťúůüýž×§€";
	private static final String ASCII = "AACDEEEILLNOOORRSTUUUYZaacdeeeillnooorrstuuuyz???";

	public static String unicodeToAscii(String value) {

		return translateString(value, UNICODE, ASCII, '?');
	}

	/**
	 * Returns null or empty input unchanged and otherwise maps each char separately, so the output
	 * has the input's length.
	 */
	private static String translateString(String source, String target,
			String replace, char defreplace) {
		if (isEmpty(source)) {
			return source;
		}
		char[] chars = new char[source.length()];
		for (int i = 0; i < source.length(); i++) {
			chars[i] = translateChar(source.charAt(i), target, replace,
					defreplace);
		}
		return new String(chars);

	}

	private static char translateChar(char ch, String target, String replace,
			char defreplace) {
		// Every char up to 126 passes through unchanged, and only higher chars are looked up.
		if (ch <= 126) {
			return ch;
		}
		int p = target.indexOf(ch);
		if (p < 0) {
			// A char missing from the table becomes defreplace; the last three table entries also
			// map to '?'.
			return defreplace;
		}
		return replace.charAt(p);
	}

	/**
	 * Each char is an upper-case letter from 'A' to 'Z': the product is below 1000, so the
	 * remainder mod 26 becomes 0..25 after the cast.
	 */
	public static String randomString(final int size) {
		if (size < 1) {
			return "";
		}
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			sb.append((char) ((int) (Math.random() * 1000.0 % 26) + 'A'));
		}
		return sb.toString();
	}

	private static long JANUARY_2000_MILLIS = 946681200000L;

	/**
	 * Whole seconds since the offset, padded with random letters to 16 chars: a 9-digit count gets
	 * 7 letters. If the count has 16 or more digits, no letters are added.
	 */
	public static String getNewXx() {
		long millisSince2000 = System.currentTimeMillis() - JANUARY_2000_MILLIS;
		String deltasec = Long.toString(millisSince2000 / 1000L);
		return deltasec + randomString(16 - deltasec.length());

	}

	public static String readString(InputStream in, String encoding) throws Exception {
		byte[] bytes = readBytes(in);
		return new String(bytes, encoding);

	}

	/**
	 * Reads 256-byte chunks until end of stream and does not close the stream, which stays with
	 * the caller.
	 */
	public static byte[] readBytes(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[256];
		while (true) {
			int delka = in.read(b);
			if (delka < 0) {
				break;
			}
			bo.write(b, 0, delka);
		}
		return bo.toByteArray();
	}

	/**
	 * Ignores null and swallows any Throwable from close.
	 */
	public static void closeSafe(Closeable x) {
		if (x == null) {
			return;
		}
		try {
			x.close();
		} catch (Throwable t) {
			// ignore
		}

	}

	public static char getFirstChar(String s, char def) {
		if (isEmpty(s)) {
			return def;
		}
		return s.charAt(0);
	}

	/**
	 * Hides the view with GONE when the text is null or empty, so it takes no space in the layout.
	 */
	public static void setTextOrHide(TextView target, String txt) {
		target.setText(txt);
		target.setVisibility(isEmpty(txt) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Any text that Integer.parseInt rejects, such as "5 " with a space or a value beyond int
	 * range, yields def.
	 */
	public static int intFromStr(CharSequence s, int def) {
		if (isEmpty(s)) {
			return def;
		}
		try {
			return Integer.parseInt(s.toString());
		} catch (Exception  nic) {
			return def;
		}
	}


}
