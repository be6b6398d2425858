/*
 * Runs work() on a background thread behind a non-cancelable horizontal progress dialog that keeps
 * the screen on. Afterwards, on the UI thread, it dismisses the dialog and calls onError or
 * onSuccess, then onFinish. Inside work(), progress is reported through setPhases, nextPhase,
 * setMaxPosition and setPosition or nextPosition. These calls are combined into a 0 to 100 percent
 * that is published only when it changes.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

public abstract class ProgressAsyncTask extends AsyncTask<Void, Integer, Void> {
    private Activity activity;
    private String title;

    private ProgressDialog progress;
    /**
     * An exception is caught in the background and reported later by onPostExecute on the UI
     * thread.
     */
    private Throwable workError;

    private int phase;
    private float factor;
    private float maxPosition;
    private float lastPosition;
    private int lastPercent;

    protected abstract void work() throws Exception;

    protected abstract void onSuccess() throws Exception;

    protected void onError(Throwable e) {
        Utils.showAsyncException(activity, e);
    }

    protected void onFinish() {
    }


    public ProgressAsyncTask(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    public Activity getActivity() {return activity;}

    /**
     * Must run before the first nextPhase: phase starts at -1, so the first nextPhase makes it 0.
     */
    public void setPhases(int count) {
        phase = -1;
        factor = 100f / count;
    }

    public void nextPhase() {
        phase++;
        setPosition(0f);
    }

    public void setMaxPosition(float maxPosition) {
        this.maxPosition = maxPosition;
    }

    public void nextPosition() {
        setPosition(lastPosition + 1);
    }

    /**
     * Example: setPhases(4) gives factor 25; in phase 2 with max 200 and position 50, that is 50 +
     * (int)(0.25*25) = 56. Without setPhases, factor is 0 and nothing is published. maxPosition
     * carries over between phases until it is set again.
     */
    public void setPosition(float position) {
        lastPosition = position;

        int percent = (int) (factor * phase);
        if (maxPosition > 0)
            percent += (int) ((lastPosition / maxPosition) * factor);

        if (percent != lastPercent) {
            lastPercent = percent;
            publishProgress(percent);
        }
    }

    @Override
    protected void onPreExecute() {
        workError = null;
        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(title);
        progress.setCancelable(false);
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setMax(100);
        progress.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            work();
        } catch (Throwable e) {
            workError = e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // When several updates arrive batched, only the newest percent is shown.
        progress.setProgress(values[values.length - 1]);
    }

    @Override
    protected void onPostExecute(Void param) {
        // An exception thrown by onSuccess also goes to onError, and onFinish runs in every case.
        try {
            progress.dismiss();
            if (workError != null)
                onError(workError);
            else
                onSuccess();
        } catch (Throwable e) {
            onError(e);
        } finally {
            onFinish();
        }
    }
}
