/*
 * Plays one sound resource at a time through a single shared Player, gated by static settings kept
 * in a record store. settings[0] is an on/off flag and settings[1] a volume that the step methods
 * keep between 20 and 100; the defaults are on and 60. A static state code tracks the player: 0
 * closed, 1 realized, 2 started once, 3 looping, and -1 after a failed step. play closes any
 * current player before loading, while playLooped needs state 0. The volume methods change only
 * memory until saveSettings runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class  MidiPlayer {
	private static int state;
	private static MidiPlayer instance;
    private static int[] settings;
    private Player player;
    private InputStream stream;
    public static String storeName;
    
    static {
    	settings = new int[]{1,60};
        state = 0;
        MidiPlayer.instance = new MidiPlayer();
        MidiPlayer.storeName = "soundfile";
    }

    public MidiPlayer() {
        super();
        this.player = null;
        this.stream = null;
    }

    public static void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The record holds exactly two ints, 8 bytes: the flag, then the volume, in the order
            // loadSettings reads them back.
            dataOutputStream.writeInt(MidiPlayer.settings[0]);
            dataOutputStream.writeInt(MidiPlayer.settings[1]);
        }
        catch(Exception e) {
            System.out.println(" Midi saveSound error: 1 ");
        }

        try {
            RecordStore recordStore = RecordStore.openRecordStore(MidiPlayer.storeName, true);
            // A new store's first record gets id 1, so later saves overwrite record 1 instead of
            // appending.
            if(recordStore.getNumRecords() < 1) {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            else {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }

            recordStore.closeRecordStore();
        }
        catch(Exception e) {
        	System.out.println(" Midi saveSound error: 2");
        }
    }

    public static void loadSettings() {
        byte[] buffer = null;
        int index = -1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(MidiPlayer.storeName, true);
            // With no record yet, buffer stays null and index stays -1, so the defaults {1, 60}
            // are kept.
            if(recordStore.getNumRecords() > 0) {
                index = recordStore.getRecordSize(1);
                buffer = new byte[index];
                recordStore.getRecord(1, buffer, 0);
            }

            recordStore.closeRecordStore();
        }
        catch(Exception e) {
        	System.out.println(" Midi readSound error: 1");
        }

        if(index > 0) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                MidiPlayer.settings[0] = dataInputStream.readInt();
                MidiPlayer.settings[1] = dataInputStream.readInt();
            }
            catch(Exception e) {
            	System.out.println(" Midi readSound error: 2");
            }
        }
    }

    public static void decreaseVolume() {
        if(MidiPlayer.settings[0] == 1) {
        	// From 60 the steps go to 40, then 20, then 0. The 0 is raised back to 20 with sound
        	// switched off, so the next increase turns sound on again at 20.
        	MidiPlayer.settings[1] -= 20;
        	if(MidiPlayer.settings[1] < 20) {
        		MidiPlayer.settings[1] = 20;
        		MidiPlayer.settings[0] = 0;
        	}
        }
    }

    public static void increaseVolume() {
        if(MidiPlayer.settings[0] == 1) {
        	MidiPlayer.settings[1] += 20;
        	if(MidiPlayer.settings[1] > 100) {
        		MidiPlayer.settings[1] = 100;
        	}
        }
        else {
            MidiPlayer.settings[0] = 1;
            MidiPlayer.settings[1] = 20;
        }
    }

    public static void enable() {
    	MidiPlayer.settings[0] = 1;
    }

    public static void disable() {
    	MidiPlayer.settings[0] = 0;
    }

    public static int getVolumeLevel() {
        if(MidiPlayer.settings[0] == 0) {
            return 0;
        }
        // Maps volume to a level from 0 to 5: 60 gives 3 and 100 gives 5.
        return MidiPlayer.settings[1] / 20;
    }

    private static void startPlayback(String file_name) {
    	// Closes any previous player first, which also clears a -1 state before the new file is
    	// loaded.
    	stopPlayer();
        if(MidiPlayer.state == 0) {
            if(MidiPlayer.instance.initPlayer(file_name, 1)) {
                MidiPlayer.state = 1;
                return;
            }
        }
        MidiPlayer.state = -1;
    }

    private static void confirmStart() {
        if(MidiPlayer.state == 1) {
            if(MidiPlayer.instance.startPlayer()) {
                MidiPlayer.state = 2;
                return;
            }
        }
        MidiPlayer.state = -1;
    }

    public static void play(String file_name) {
    	startPlayback(file_name);
    	confirmStart();
    }

    public static void stopPlayer() {
        if(MidiPlayer.state != 0) {
            if(MidiPlayer.instance.closePlayer()) {
                MidiPlayer.state = 0;
                return;
            }
            MidiPlayer.state = -1;
        }
    }

    public static void playLooped(String file_name) {
        // Does nothing while already looping. From any state other than 0 it does not close the
        // current player and only sets -1.
        if(MidiPlayer.state != 3) {
            if(MidiPlayer.state == 0 && MidiPlayer.instance.initPlayer(file_name, 99) && MidiPlayer.instance.startPlayer()) {
                MidiPlayer.state = 3;
                return;
            }
            MidiPlayer.state = -1;
        }
    }

    private boolean initPlayer(String file_name, int loopCount) {
    	int i=0;
        // Returns false without touching the player while sound is off or no name is given, which
        // leaves play in state -1.
        if(MidiPlayer.settings[0] != 1 || file_name == null || file_name.equals("")) {
            return false;
        }

        this.player = null;
        try {
            this.stream = this.getClass().getResourceAsStream(file_name);
            // The format is chosen by the last three characters. Any other extension leaves player
            // null, so realize throws and the catch returns false. Names shorter than three
            // characters also throw here.
            String hint = file_name.substring(file_name.length() - 3);
            if(hint.equals("wav")) {
            	player = Manager.createPlayer(this.stream, "audio/x-wav");
            }
            else if(hint.equals("mid")) {
            	player = Manager.createPlayer(this.stream, "audio/midi");
            }

            player.realize();
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if(volumeControl != null) {
                // VolumeControl levels run from 0 to 100, so the stored volume is passed on
                // directly.
                volumeControl.setLevel(MidiPlayer.settings[1]);
            }

            // play passes 1 for a single play, and playLooped passes 99.
            player.setLoopCount(loopCount);
            return true;
        }
        catch(Exception e) {
        	System.out.println("Midi initPlay() ERROR");
        }

        return false;
    }

    private boolean startPlayer() {
        try {
            this.player.start();
            return true;
        }
        catch(Exception e) {
        	System.out.println("Midi playFile() ERROR");
        }

        return false;
    }

    private boolean closePlayer() {
        System.out.println("Midi stop()");
        try {
            // Both references are cleared, so a later close with nothing open still returns true.
            if(player != null) {
                player.close();
                player = null;
            }
            if(stream != null) {
                stream.close();
                stream = null;
            }
            return true;
        }
        catch(Exception e) {
        	System.out.println("      Midi stopPlay() ERROR");
        }

        return false;
    }
}
