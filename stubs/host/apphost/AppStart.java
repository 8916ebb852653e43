/*
 * The app's start on this machine: Robolectric stands in for the device, RobolectricHost for the
 * system around the app, and the web stand-ins answer its calls. It starts MainDLActivity, does
 * what a user does on the screen, one step after another, and prints the screen after each step.
 * Run it with: mvn -B -q test -Dtest=AppStart -Dapp.do="search rain; download 1; play 1"
 * Steps: search TEXT | more (scroll to the last row) | download N | play N (the stream button) |
 * file N (tap music row N) | delete N (music row N, confirmed) | pause (the player's button) |
 * seek PERCENT | wait SECONDS.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavia.euro.MainDLActivity;
import com.ralvavia.euro.R;
import com.ralvavia.euro.Track;
import com.ralvavia.euro.TrackLocal;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final RobolectricHost host = new RobolectricHost();
    private MainDLActivity activity;
    private ListView results, music, videos;
    private String lastToast;

    @Test
    public void run() {
        activity = host.startApp();
        results = (ListView) activity.findViewById(R.id.results_list);
        music = (ListView) activity.findViewById(R.id.music_list);
        videos = (ListView) activity.findViewById(R.id.videos_list);
        host.runUntil(() -> false, 500);
        print("start");
        for (String step : System.getProperty("app.do", "").split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                perform(step);
                print(step);
            }
        }
    }

    private void perform(String step) {
        String word = step.split(" ")[0];
        String arg = step.substring(word.length()).trim();
        switch (word) {
            case "search": {
                int[] changes = {0};
                Toast before = ShadowToast.getLatestToast();
                DataSetObserver observer = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        changes[0]++;
                    }
                };
                results.getAdapter().registerDataSetObserver(observer);
                ((TextView) activity.findViewById(R.id.search_field)).setText(arg);
                activity.findViewById(R.id.search_button).performClick();
                host.runUntil(() -> ShadowToast.getLatestToast() != before || changes[0] > 0 && settled(), 15000);
                results.getAdapter().unregisterDataSetObserver(observer);
                break;
            }
            case "more":
                results.setSelection(results.getCount() - 1);
                host.runUntil(() -> false, 1500);
                host.runUntil(this::settled, 10000);
                break;
            case "download": {
                Track t = track(arg);
                row(t).findViewById(R.id.row_d_button).performClick();
                host.runUntil(() -> t.isCompleted() || t.isError() || t.downloadStatus == Track.STATUS_FAILED_NO_AUTOMATIC_RETRY, 60000);
                break;
            }
            case "play": {
                Track t = track(arg);
                boolean wasPlaying = t.isPlaying();
                Toast before = ShadowToast.getLatestToast();
                row(t).findViewById(R.id.row_play_button).performClick();
                host.runUntil(() -> t.isPlaying() != wasPlaying || ShadowToast.getLatestToast() != before, 30000);
                break;
            }
            case "file": {
                int position = Integer.parseInt(arg) - 1;
                music.performItemClick(null, position, position);
                host.runUntil(() -> false, 500);
                break;
            }
            case "delete": {
                int position = Integer.parseInt(arg) - 1;
                music.getAdapter().getView(position, null, music).findViewById(R.id.row_local_delete).performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.runUntil(() -> false, 500);
                break;
            }
            case "pause":
                activity.findViewById(R.id.player_pause).performClick();
                host.runUntil(() -> false, 200);
                break;
            case "seek": {
                SeekBar bar = (SeekBar) activity.findViewById(R.id.player_seek);
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(arg), true);
                host.pass(Duration.ofSeconds(1));
                break;
            }
            case "wait":
                host.pass(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            default:
                System.out.println("unknown step: " + step);
        }
    }

    /** Every result row has its duration. */
    private boolean settled() {
        for (int i = 0; i < results.getCount(); i++) {
            if (((Track) results.getItemAtPosition(i)).duration == -1) {
                return false;
            }
        }
        return true;
    }

    private Track track(String number) {
        return (Track) results.getItemAtPosition(Integer.parseInt(number) - 1);
    }

    private View row(Track t) {
        for (int i = 0; i < results.getCount(); i++) {
            if (results.getItemAtPosition(i) == t) {
                return results.getAdapter().getView(i, null, results);
            }
        }
        throw new IllegalStateException("no row");
    }

    private void print(String step) {
        StringBuilder s = new StringBuilder("\n=== " + step + "\n");
        s.append("[").append(((TextView) activity.findViewById(R.id.search_field)).getText()).append("] [Search]\n");
        for (int i = 0; i < results.getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            s.append(String.format("%2d ", i + 1))
                    .append(button(row, R.id.row_d_button, R.id.row_d_progress)).append(' ')
                    .append(button(row, R.id.row_play_button, R.id.row_play_progress)).append(' ')
                    .append(text(row, R.id.row_d_text))
                    .append(text(row, R.id.row_title)).append(" | ").append(text(row, R.id.row_info)).append('\n');
        }
        list(s, "Music", music);
        list(s, "Videos", videos);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.player_seek);
        s.append("Player: ").append(text(activity.getWindow().getDecorView(), R.id.player_title))
                .append(" [").append(text(activity.getWindow().getDecorView(), R.id.player_pause)).append("] ")
                .append(bar.getProgress()).append("% (buffered ").append(bar.getSecondaryProgress()).append("%)\n");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(lastToast)) {
            s.append("Toast: ").append(toast).append('\n');
            lastToast = toast.toString();
        }
        System.out.print(s);
    }

    private void list(StringBuilder s, String name, ListView list) {
        s.append(name).append(":\n");
        for (int i = 0; i < list.getCount(); i++) {
            TrackLocal f = (TrackLocal) list.getItemAtPosition(i);
            s.append(String.format("%2d [Delete] ", i + 1)).append(f.title)
                    .append(f.isMissing ? " (missing)" : f.isPlaying ? " (playing)" : f.isNew ? " (new)" : "").append('\n');
        }
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** The word on a row's button, or a spinner, or nothing where neither shows. */
    private String button(View row, int buttonId, int spinnerId) {
        if (row.findViewById(spinnerId).getVisibility() == View.VISIBLE) {
            return "(...)";
        }
        ImageButton b = (ImageButton) row.findViewById(buttonId);
        if (b.getVisibility() != View.VISIBLE) {
            return "     ";
        }
        int res = shadowOf(b.getDrawable()).getCreatedFromResId();
        return res == R.drawable.ucgen ? "[Get]" : res == R.drawable.mircle ? "[Done]"
                : res == R.drawable.no ? "[Play]" : res == R.drawable.hand ? "[Stop]" : "[?]";
    }
}
