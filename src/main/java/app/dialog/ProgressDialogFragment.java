/*
 * Shows a themed progress dialog through a DialogFragment, so the fragment's onCreateDialog builds
 * the dialog. The fragment takes an optional message from its arguments, or the loading string if
 * there is none, and passes it to the inner ProgressDialog with indeterminate mode on. That dialog
 * has no views until its onCreate inflates the layout. Every setter except setProgress forwards to
 * the ProgressBar or message view once they exist, and otherwise stores the value in a field.
 * onCreate then replays the stored values onto the new views. Progress changes post an update
 * message only in style 1 with a handler set.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

import ott.iptv_gen2.stb.R;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    /**
     * The "message" key must match the one onCreateDialog reads, or the default loading text is shown instead.
     */
    public static ProgressDialogFragment newInstanceWithMessage(String message) {
        ProgressDialogFragment df = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        df.setArguments(args);
        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created as an inner instance bound to this fragment; getActivity() supplies the context
        // that onCreate later uses to inflate the layout.
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.ProgressTheme);
        Bundle params = getArguments();
        CharSequence message;
        // An absent key, or no arguments at all, falls back to strLoading. A key present with a
        // null value gives a null message, which the dialog stores and then never applies.
        if (params != null && params.containsKey("message")) {
            message = params.getString("message");
        } else {
            message = getString(R.string.strLoading);
        }
        // The dialog's views do not exist yet, so both calls only store their values for onCreate
        // to replay.
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * Non-static AlertDialog that keeps progress settings in fields until onCreate builds its
     * views, then applies them to the ProgressBar and message view found in iptv_progress_dialog.
     */
    public class ProgressDialog extends AlertDialog {

        private TextView messageView;

        private Drawable indeterminateDrawable;

        private boolean indeterminate;

        private CharSequence message;

        private Context context;

        private ProgressBar progressBar;

        /**
         * Style 0 writes the message into the layout's own message view; style 1 routes it through
         * AlertDialog.setMessage and enables handler-driven updates.
         */
        private int progressStyle = 0;

        /**
         * Increments requested before the bar exists add up here, e.g. +5 then +3 gives 8, which
         * onCreate applies in one step.
         */
        private int incrementBy;

        private int max;

        private int progressVal;

        private int incrementSecondaryBy;

        private int secondaryProgressVal;

        private Drawable progressDrawable;

        private Handler viewUpdateHandler;

        /**
         * True between onStart and onStop. setProgress checks this flag rather than whether the
         * bar exists.
         */
        private boolean hasStarted;

        /**
         * Whole-number percentage formatter in the default locale, e.g. 0.5 is rendered as 50
         * percent with no decimals.
         */
        private NumberFormat percentFormat;


        public ProgressDialog(Context context, int themeResId) {
            super(context, themeResId);
            this.context = context;
            initFormats();
        }

        private void initFormats() {
            this.percentFormat = NumberFormat.getPercentInstance();
            this.percentFormat.setMaximumFractionDigits(0);
        }

        /**
         * Sends update message 0 only in style 1 with a handler set, and skips it while one is
         * already queued, so a burst of changes collapses into one pending update.
         */
        private void onProgressChanged() {
            Handler handler;
            if (this.progressStyle == 1 && (handler = this.viewUpdateHandler) != null && !handler.hasMessages(0)) {
                this.viewUpdateHandler.sendEmptyMessage(0);
            }
        }

        public void incrementProgress(int diff) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.incrementProgressBy(diff);
                onProgressChanged();
                return;
            }
            this.incrementBy += diff;
        }

        public void incrementSecondaryProgress(int diff) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.incrementSecondaryProgressBy(diff);
                onProgressChanged();
                return;
            }
            this.incrementSecondaryBy += diff;
        }

        public void setIndeterminate(boolean indeterminate) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.setIndeterminate(indeterminate);
            } else {
                this.indeterminate = indeterminate;
            }
        }

        public void setIndeterminateDrawable(Drawable drawable) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.setIndeterminateDrawable(drawable);
            } else {
                this.indeterminateDrawable = drawable;
            }
        }

        /**
         * Before the views exist the maximum is only stored; onCreate replays it, e.g. setMax(100)
         * before show later becomes progressBar.setMax(100).
         */
        public void setMax(int value) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.setMax(value);
                onProgressChanged();
                return;
            }
            this.max = value;
        }

        /**
         * Before onStart the value goes to progressVal, even if the bar already exists.
         */
        public void setProgress(int value) {
            if (this.hasStarted) {
                this.progressBar.setProgress(value);
                onProgressChanged();
                return;
            }
            this.progressVal = value;
        }

        public void setProgressDrawable(Drawable drawable) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.setProgressDrawable(drawable);
            } else {
                this.progressDrawable = drawable;
            }
        }

        public void setSecondaryProgress(int value) {
            ProgressBar progressBar = this.progressBar;
            if (progressBar != null) {
                progressBar.setSecondaryProgress(value);
                onProgressChanged();
                return;
            }
            this.secondaryProgressVal = value;
        }

        @Override
        protected void onCreate(Bundle bundle) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.iptv_progress_dialog, null);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            this.messageView = (TextView) view.findViewById(R.id.message);
            // setView comes before super.onCreate so that AlertDialog builds its content from the
            // inflated layout.
            setView(view);
            // Apply values that were set before the views existed
            int maxValue = this.max;
            // Only positive stored numbers are replayed, so zero or negative values set before
            // creation leave the bar's defaults in place.
            if (maxValue > 0) {
                setMax(maxValue);
            }
            int progressValue = this.progressVal;
            if (progressValue > 0) {
                // Written straight to the bar, because onCreate runs before onStart and
                // setProgress would only store the value again.
                this.progressBar.setProgress(progressValue);
            }
            int secondaryValue = this.secondaryProgressVal;
            if (secondaryValue > 0) {
                setSecondaryProgress(secondaryValue);
            }
            int increment = this.incrementBy;
            if (increment > 0) {
                // Runs after the stored progress is applied, so the increment adds to it, e.g.
                // progress 10 plus a pending increment of 5 gives 15.
                incrementProgress(increment);
            }
            int secondaryIncrement = this.incrementSecondaryBy;
            if (secondaryIncrement > 0) {
                incrementSecondaryProgress(secondaryIncrement);
            }
            Drawable progressDrawable = this.progressDrawable;
            if (progressDrawable != null) {
                setProgressDrawable(progressDrawable);
            }
            Drawable indeterminateDrawable = this.indeterminateDrawable;
            if (indeterminateDrawable != null) {
                setIndeterminateDrawable(indeterminateDrawable);
            }
            CharSequence message = this.message;
            if (message != null) {
                setMessage(message);
            }
            setIndeterminate(this.indeterminate);
            onProgressChanged();
            super.onCreate(bundle);
        }

        @Override
        public void onStart() {
            super.onStart();
            this.hasStarted = true;
        }

        @Override
        protected void onStop() {
            super.onStop();
            this.hasStarted = false;
        }

        @Override
        public void setMessage(CharSequence charSequence) {
            // Before creation the text is stored for onCreate to replay; afterwards style 1 uses
            // AlertDialog's own message area and style 0 the layout's message view.
            if (this.progressBar != null) {
                if (this.progressStyle == 1) {
                    super.setMessage(charSequence);
                } else {
                    this.messageView.setText(charSequence);
                }
            } else {
                this.message = charSequence;
            }
        }
    }
}
