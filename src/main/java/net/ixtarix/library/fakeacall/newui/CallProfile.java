/*
 * Holds one fake-call setup: caller texts, photo source, voice clip choice, ringtone, vibration
 * and timing. CallProfileDAO turns it to and from a call_profile row and stores the four enums by
 * their ordinals, so the order of their values is part of the stored format. The Context
 * constructor fills in defaults for a new profile, and the long constructor rebuilds a saved one
 * field by field. The scheduledDate field holds the text the DAO searches on, "NOW" or "SCHED",
 * for its two special rows.
 */
package net.ixtarix.library.fakeacall.newui;

import android.content.Context;
import android.os.Environment;

import net.ixtarix.library.fakeacall.R;

public class CallProfile {

	/**
	 * The Context constructor leaves this at 0; CallProfileDAO.addCallProfile sets it to the row
	 * id that SQLite assigns.
	 */
	private int callProfileId;
	
	/**
	 * Builds a default profile. callProfileId stays 0 and scheduledDate stays null, so
	 * getNowCallProfile and getScheduledCallProfile set scheduledDate before they add such a
	 * profile.
	 */
	public CallProfile(Context c)
	{
		this.version = Version.Four;
		this.voice = Voice.None;
		
		// Each name has no leading slash and already contains a dot, so sanitizePath only adds the
		// slash and the storage directory, giving that directory plus "/customvoice1.3gp".
		this.file1 = sanitizePath("customvoice1.3gp");
		this.file2 = sanitizePath("customvoice2.3gp");
		this.file3 = sanitizePath("customvoice3.3gp");
		this.file4 = sanitizePath("customvoice4.3gp");
		this.callerName = c.getResources().getString(R.string.headingdefault);
		this.callerSubtitle = c.getResources().getString(R.string.subheadingdefault);
		this.photoType = PhotoType.UseDroidPic;
		this.photoContactId = 0;
		this.photoUri = null;
		this.ringtone = "";
		this.useVibe = true;
		this.nowDelay = NowDelay.OneSecond;
		// Five minutes ahead: 5 * 60000 ms = 300000 ms added to the current time.
		this.scheduledMs = System.currentTimeMillis()+5*60000;
		
		
	}
	
	
	/**
	 * Takes every column value as given, with no path sanitizing;
	 * CallProfileDAO.callProfileFromCursor uses it to rebuild a stored row.
	 */
	public CallProfile(int id,
	Version version,
	Voice voice,
	String file1,
	String file2,
	String file3,
	String file4,
	String callerName,
	String callerSubtitle,
	PhotoType photoType,
	long photoContactId,
	String photoUri,
	String ringtone,
	boolean useVibe,
	String scheduledDate,
	NowDelay nowDelay,
	long scheduledMs)
	{
		this.callProfileId = id;
		this.version = version;
		this.voice = voice;
		this.file1 = file1;
		this.file2 = file2;
		this.file3 = file3;
		this.file4 = file4;
		this.callerName = callerName;
		this.callerSubtitle = callerSubtitle;
		this.photoType = photoType;
		this.photoContactId = photoContactId;
		this.photoUri = photoUri;
		this.ringtone = ringtone;
		this.useVibe = useVibe;
		this.scheduledDate = scheduledDate;
		this.nowDelay = nowDelay;
		this.scheduledMs = scheduledMs;
	}
	
	/**
	 * Makes a bare file name into an absolute path on external storage. It adds a leading slash
	 * when one is missing, and adds ".3gp" when the name has no dot. For "clip" the result is the
	 * storage directory plus "/clip.3gp". For "/clip.mp3" only the directory is added.
	 */
	private String sanitizePath(String fn)
	{
		String path;
		if (fn.startsWith("/"))
		{
			path = fn;
		}
		else
		{
			path =  "/"+fn;
		}
		
		
		
		if (!fn.contains("."))
		{
			path += ".3gp";
		}
		
		return Environment.getExternalStorageDirectory()
				.getAbsolutePath() + path;
				
	}
	
	
	/**
	 * Stored by ordinal, as are the other three enums, so reordering or inserting values changes
	 * what saved rows mean. A stored ordinal past the end makes callProfileFromCursor throw.
	 */
	public enum NowDelay {
        OneSecond, ThirtySeconds, OneMinute, TwoMinutes, FiveMinutes, TenMinutes
    };
    
    public enum Version {
        Sense, OnePointSix, Two, Four
    };
    
    public enum Voice {
        None, Boss, Female, Male, Bail, UserFile1, UserFile2, UserFile3, UserFile4
    };
    
    public enum PhotoType {
        UseDroidPic, UsePhotoContactId, UsePhotoUri
    };
    
    private Version version; // use the Version enum and Version.Four by
    // default
    private Voice voice;
    
    private String file1;
    private String file2;
    private String file3;
    private String file4;
    
    private String callerName;
    private String callerSubtitle;
    private PhotoType photoType;
    private long photoContactId;
    private String photoUri;
    
    private String ringtone;
    private boolean useVibe;
    
    /**
     * The DAO looks up its two special rows by "NOW" and "SCHED"; CallProfileContentProvider lists
     * only rows whose value is neither of these.
     */
    private String scheduledDate;
    private NowDelay nowDelay;
    /**
     * Epoch milliseconds, since new profiles take it from System.currentTimeMillis; the content
     * provider sorts the rows it lists by this value, ascending.
     */
    private long scheduledMs;


	public NowDelay getNowDelay() {
		return nowDelay;
	}


	public void setNowDelay(NowDelay nowdelay) {
		this.nowDelay = nowdelay;
	}


	public long getPhotoContactId() {
		return photoContactId;
	}


	public void setPhotoContactId(long photoContactId) {
		this.photoContactId = photoContactId;
	}


	public Voice getVoice() {
		return voice;
	}


	public void setVoice(Voice voice) {
		this.voice = voice;
	}


	public void setVersion(Version version) {
		this.version = version;
	}


	public Version getVersion() {
		return version;
	}


	public String getFile1() {
		return file1;
	}


	public void setFile1(String file1) {
		this.file1 = file1;
	}


	public String getFile2() {
		return file2;
	}


	public void setFile2(String file2) {
		this.file2 = file2;
	}


	public String getFile3() {
		return file3;
	}


	public void setFile3(String file3) {
		this.file3 = file3;
	}


	public String getFile4() {
		return file4;
	}


	public void setFile4(String file4) {
		this.file4 = file4;
	}


	public String getCallerName() {
		return callerName;
	}


	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}


	public String getCallerSubtitle() {
		return callerSubtitle;
	}


	public void setCallerSubtitle(String callerSubtitle) {
		this.callerSubtitle = callerSubtitle;
	}


	public PhotoType getPhotoType() {
		return photoType;
	}


	public void setPhotoType(PhotoType photoType) {
		this.photoType = photoType;
	}


	public String getPhotoUri() {
		return photoUri;
	}


	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}


	public String getRingtone() {
		return ringtone;
	}


	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}


	public boolean isUseVibe() {
		return useVibe;
	}


	public void setUseVibe(boolean useVibe) {
		this.useVibe = useVibe;
	}


	public int getCallProfileId() {
		return callProfileId;
	}


	public void setCallProfileId(int callProfileId) {
		this.callProfileId = callProfileId;
	}


	public String getScheduledDate() {
		return scheduledDate;
	}


	public void setScheduledDate(String scheduledDate) {
		this.scheduledDate = scheduledDate;
	}


	public long getScheduledMs() {
		return scheduledMs;
	}


	public void setScheduledMs(long scheduledMs) {
		this.scheduledMs = scheduledMs;
	}


}
