/*
 * Lets the user choose, preview and record the voice of one call profile, then saves the choice
 * back through the application object. The profile is looked up by the "id" intent extra, and a
 * spinner keeps curSelection, which both the preview and record buttons read. Previews share one
 * MediaPlayer and recordings one MediaRecorder, and the old one is stopped and released before a
 * new one is made. OK stops any recording, writes curSelection into the profile and finishes with
 * RESULT_OK. Cancel finishes with RESULT_CANCELED without updating the stored profile.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaRecorder.OutputFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.io.IOException;

import net.ixtarix.library.fakeacall.R;
import net.ixtarix.library.fakeacall.newui.CallProfile.Voice;

public class VoiceSelect extends Activity {

    /**
     * Profile being edited. Its four file paths are where custom voices are recorded to and played
     * from.
     */
    private CallProfile callProfile;

    /**
     * Voice chosen in the spinner. It is set from the profile at start and changed on each spinner
     * selection, and it reaches the profile only through persistWidgetData.
     */
    private Voice curSelection;

    /**
     * Player for the current preview. It is null before the first preview, and it stays null if a
     * user file failed to open.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Non-null exactly while a recording runs; the record button uses this to choose between
     * starting and stopping.
     */
    private MediaRecorder recorder;

    /**
     * onCreate assigns the profile from the intent, so a value set before onCreate is replaced.
     */
    public CallProfile getCallProfile() {
        return callProfile;
    }

    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mydialog);

        // Load the call profile whose id was passed in the intent
        int callProfileId = getIntent().getIntExtra("id", 0);

        // With no id extra, the lookup is made for id 0.
        callProfile = ((FACApplication) getApplication())
                .getCallProfile(callProfileId);

        // Captured so the anonymous listeners can pass the activity where a Context is needed.
        final VoiceSelect select = this;
        View sampleButton = findViewById(R.id.playbutton);
        // OK is the only path that writes the edited profile back to the application.
        ImageButton btnOk = (ImageButton) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Playback is stopped before saving so the preview does not go on after the screen
                // finishes.
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
                persistWidgetData(); // Saves the selected voice to the call
                // profile
                setResult(RESULT_OK);
                finish();
            }

        });
        ImageButton btnCancel = (ImageButton) findViewById(R.id.btnCancel);
        // Cancel leaves the stored profile as it was loaded; only the player and any recorder are
        // let go.
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
                // A recording in progress is stopped and let go, but not saved.
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
                setResult(RESULT_CANCELED);
                finish();
            }

        });
        sampleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only one preview plays at a time; the old player is let go before the new one.
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                // The four built-in voices play bundled raw resources; each UserFile voice plays
                // the file whose path is stored in the matching profile slot, e.g. UserFile3 plays
                // getFile3().
                switch (curSelection) {
                case Boss:
                    mMediaPlayer = MediaPlayer.create(select,
                            R.raw.bosscallloud);
                    mMediaPlayer.start();
                    break;
                case Female:
                    mMediaPlayer = MediaPlayer.create(select, R.raw.female);
                    mMediaPlayer.start();
                    break;
                case Male:
                    mMediaPlayer = MediaPlayer.create(select, R.raw.male);
                    mMediaPlayer.start();
                    break;
                case Bail:
                    mMediaPlayer = MediaPlayer.create(select, R.raw.bail);
                    mMediaPlayer.start();
                    break;
                case UserFile1:
                    try {
                        // The URI carries a path but no scheme. MediaPlayer.create returns null
                        // when the file cannot be opened, so start() throws, the catch prints it,
                        // and mMediaPlayer is left null.
                        Uri uri = new Uri.Builder()
                                .path(callProfile.getFile1()).build();
                        mMediaPlayer = MediaPlayer.create(select, uri);
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UserFile2:
                    try {
                        Uri uri = new Uri.Builder()
                                .path(callProfile.getFile2()).build();
                        mMediaPlayer = MediaPlayer.create(select, uri);
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UserFile3:
                    try {
                        Uri uri = new Uri.Builder()
                                .path(callProfile.getFile3()).build();
                        mMediaPlayer = MediaPlayer.create(select, uri);
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UserFile4:
                    try {
                        Uri uri = new Uri.Builder()
                                .path(callProfile.getFile4()).build();
                        mMediaPlayer = MediaPlayer.create(select, uri);
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                }
            }
        });

        View stopButton = findViewById(R.id.stopbutton);
        stopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops without releasing; the next preview tap releases this player before
                // creating another.
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
            }
        });

        View recButton = findViewById(R.id.recbutton);
        recButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read before the toggle check, but used only when a recording is about to start.
                String state = android.os.Environment.getExternalStorageState();
                // A second tap while recording stops it, which finalises the file, and resets the
                // label.
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                    ((Button) findViewById(R.id.recbutton))
                            .setText("Start Recording");
                } else {
                    // Recordings are written to the profile's file paths, so storage must be
                    // mounted before one can start; otherwise the current storage state is shown
                    // in a dialog.
                    if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
                        new AlertDialog.Builder(select).setMessage(
                                "SD Card is not mounted.  It is "
                                        + state
                                        + ".").setCancelable(true).show();
                    } else {
                        // Only the four UserFile voices own a file to record into, and each case
                        // writes to its own slot, so recording with UserFile2 selected overwrites
                        // the file at getFile2().
                        switch (curSelection) {
                        case UserFile1:
                            recorder = new MediaRecorder();
                            try {

                                // MediaRecorder needs this order: source, output format, encoder
                                // after the format, output file, prepare, then start; a step out
                                // of place throws IllegalStateException.
                                recorder.setAudioSource(AudioSource.MIC);
                                recorder
                                        .setOutputFormat(OutputFormat.THREE_GPP);
                                recorder
                                        .setAudioEncoder(AudioEncoder.AMR_NB);
                                recorder.setOutputFile(callProfile
                                        .getFile1());
                                recorder.prepare();

                                recorder.start();
                                ((Button) findViewById(R.id.recbutton))
                                        .setText("Stop Recording");
                            } catch (IllegalStateException e) {
                                // On failure the recorder is released and cleared, so the next tap
                                // makes a fresh start instead of calling stop on a recorder that
                                // never started.
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            }
                            break;
                        case UserFile2:
                            recorder = new MediaRecorder();
                            try {

                                recorder.setAudioSource(AudioSource.MIC);
                                recorder
                                        .setOutputFormat(OutputFormat.THREE_GPP);
                                recorder
                                        .setAudioEncoder(AudioEncoder.AMR_NB);
                                recorder.setOutputFile(callProfile
                                        .getFile2());
                                recorder.prepare();

                                recorder.start();
                                ((Button) findViewById(R.id.recbutton))
                                        .setText("Stop Recording");
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            }
                            break;
                        case UserFile3:
                            recorder = new MediaRecorder();
                            try {

                                recorder.setAudioSource(AudioSource.MIC);
                                recorder
                                        .setOutputFormat(OutputFormat.THREE_GPP);
                                recorder
                                        .setAudioEncoder(AudioEncoder.AMR_NB);
                                recorder.setOutputFile(callProfile
                                        .getFile3());
                                recorder.prepare();

                                recorder.start();
                                ((Button) findViewById(R.id.recbutton))
                                        .setText("Stop Recording");
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            }
                            break;
                        case UserFile4:
                            recorder = new MediaRecorder();
                            try {
                                recorder.setAudioSource(AudioSource.MIC);
                                recorder.setOutputFormat(OutputFormat.THREE_GPP);
                                recorder.setAudioEncoder(AudioEncoder.AMR_NB);
                                recorder.setOutputFile(callProfile.getFile4());
                                recorder.prepare();

                                // As in the other slots, the label changes only after start() has
                                // succeeded, and a failed recorder is released and cleared.
                                recorder.start();
                                ((Button) findViewById(R.id.recbutton))
                                        .setText("Stop Recording");
                            } catch (Exception e) {
                                e.printStackTrace();
                                recorder.release();
                                recorder = null;
                            }
                            break;
                        // Built-in voices have no file slot, so the user is told to pick a custom
                        // voice first.
                        default:
                            new AlertDialog.Builder(select)
                                    .setMessage(
                                            "You can only record when a 'Custom' voice is selected")
                                    .setCancelable(true).show();
                            break;
                        }
                    }
                }
            }
        });

        // Runs last, after every button is wired, and sets curSelection from the profile before
        // any click can read it.
        populateWidgets();
    }

    private void populateWidgets() {
        final Spinner voiceSpinner = (Spinner) findViewById(R.id.spinner1);
        // Spinner positions come from the calls array, and onItemSelected turns a position into a
        // Voice by ordinal, so that array must list its entries in the same order as the Voice
        // enum.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.calls, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceSpinner.setAdapter(adapter);

        voiceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int selectedIndex, long arg3) {
                // Position maps to voice by ordinal: picking position 4 gives Voice.values()[4].
                curSelection = Voice.values()[selectedIndex];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Preselects the stored voice; setSelection by ordinal is the reverse of the mapping
        // above, so a profile whose voice has ordinal 2 opens with position 2 shown.
        curSelection = callProfile.getVoice();
        voiceSpinner.setSelection(curSelection.ordinal());

    }

    private void persistWidgetData() {
        // A running recording is stopped first so its file is complete when the profile that
        // points to it is saved.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            ((Button) findViewById(R.id.recbutton)).setText("Start Recording");
        }
        // Only the voice changes here; the file paths stay as they were, and the application is
        // handed the updated profile to store.
        callProfile.setVoice(curSelection);
        ((FACApplication) getApplication()).updateCallProfile(callProfile);
    }
}
