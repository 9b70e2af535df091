/*
 * Holds one stream's metadata together with display strings that are computed when it is built or
 * when setDate runs: size in megabytes, duration, date and time of day. Upload status is a single
 * UploadState that the predicate methods read. requestUpload, onDeletedOnServer and
 * checkAndResetUploadState move it and update StreamUploader, the upload counters and the DB.
 * isOnWeb may make an HTTP request to the API host. equals and hashCode compare filename, stream
 * id and title.
 */
package com.obnetra.android.database.model;

import android.text.format.DateFormat;
import android.text.format.Time;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.StreamUploader;
import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.database.DB;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StreamUploadsCounter;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpStatus;

public class StreamMetadataImpl {
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
	 */
	public final static long MS_IN_A_DAY = 1000*60*60*24;
	
	public final static String TAG = StreamMetadataImpl.class.getSimpleName();
	
	private int streamId;
	
	private String streamUuid;

	private String filename;
	
	private long date;

    private String formattedDate;
	
	private long size;
	
	private String formattedSize;
	
	private String title;
	
	private Privacy privacy;

	private long duration;
	
	private String formattedDuration;
	
	private UploadState uploadState;

    private String formattedTime;

    /**
     * The DB is queried only when the state is not UPLOADED; the second element of its uploading
     * status for this id must then equal 100.
     */
    public boolean isExpectedlyUploaded() {
        return isUploaded()
                || DB.getInstance().getStreamUploadingStatus(getStreamId()).second().intValue() == 100;
    }

	/**
	 * The duration is read as a GMT timestamp so that its clock fields give elapsed time. Longer
	 * than 3,599,000 ms (59:59) adds hours: 3,600,000 gives "01:00:00", and 125,000 gives "02:05".
	 */
	private String formatDuration(long duration) {
		Time time = new Time();
		time.set(duration);
		time.switchTimezone("GMT+0");
		return duration > 3599000 ? time.format("%H:%M:%S") : time.format("%M:%S"); 
	}
	
	/**
	 * @param streamUuid not null UUID string or null
	 * @param privacy null, "self" or "all"
	 * @throws IllegalArgumentException if privacy has any other value
	 */
	
	public StreamMetadataImpl(int streamId, String streamUuid, String title, String filename, long date, long size, long duration, UploadState uploadState, String privacy) throws IllegalArgumentException {
		this.streamId = streamId;
		this.streamUuid = streamUuid;
		this.filename = filename;
		// setDate also fills formattedDate and formattedTime, so construction needs the
		// application context.
		this.setDate(date);
		this.size = size;
		
		//formatted size (2 digits after the dot)
		float mbSize1 = ((float)size / (1024*1024));
		// The fraction is truncated, not rounded: 5,500,000 bytes ≈ 5.245 MB gives intPart 5 and
		// decPart 24, so "5.24Mb"; a decPart of 3 is padded to "03".
		int intPart = (int)mbSize1;
		int decPart = (int)((mbSize1-intPart)*100);
		formattedSize = intPart + "." + (decPart < 10 ? String.valueOf("0" + decPart) : String.valueOf(decPart)) + "Mb"; 
		
		this.title = title;
		this.uploadState = uploadState;
		// A null privacy counts as PRIVATE.
		if (privacy == null || privacy.equals("self") || privacy.equals("all")) {
			this.privacy = privacy == null || privacy.equals("self") ? Privacy.PRIVATE : Privacy.PUBLIC;
		} else {
			throw new IllegalArgumentException("Accepted values for 'privacy' parameter are: 1) null 2) " +
					"SignallingProtocol.STREAM_ATTRIBUTE_PRIVACY_ALL 3) SignallingProtocol.STREAM_ATTRIBUTE_PRIVACY_SELF");
		}
		this.duration = duration;
		formattedDuration = formatDuration(duration);
	}

	public StreamMetadataImpl(int streamId, String streamUuid, String title, String filename, long date, long size, long duration, UploadState uploadState, Privacy privacy) throws IllegalArgumentException {
		this.streamId = streamId;
		this.streamUuid = streamUuid;
		this.filename = filename;
		this.setDate(date);
		this.size = size;
		
		//formatted size (2 digits after the dot)
		float mbSize1 = ((float)size / (1024*1024));
		int intPart = (int)mbSize1;
		int decPart = (int)((mbSize1-intPart)*100);
		formattedSize = intPart + "." + (decPart < 10 ? String.valueOf("0" + decPart) : String.valueOf(decPart)) + "Mb"; 
		
		this.title = title;
		this.uploadState = uploadState;
		// Taken as given, without the string checks of the other constructor, so it may be null.
		this.privacy = privacy;
		this.duration = duration;
		formattedDuration = formatDuration(duration);
	}

	public String getFormattedSize() {
		return formattedSize;
	}
	
	public String getFormattedDate() {
		return formattedDate;
	}


    public String getFormattedTime() {
        return formattedTime;
    }

    public long getDuration() {
		return duration;
	}
	
	public String getFormattedDuration() {
		return formattedDuration;
	}
	
	public long getDate() {
		return date;
	}

	public String getFileName() {
		return filename;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getTitle() {
		// Never returns null, which lets callers pass it straight to setStreamProperty.
		return title == null ? "" : title;
	}

	public int getStreamId() {
		return streamId;
	}

	public String getUuid() {
		return streamUuid;
	}
	
	public void cleanUuid() {
		streamUuid = null;
	}

	public Privacy getPrivacy() {
		return privacy;
	}

	public UploadState getUploadState() {
		return uploadState;
	}
	
	@Override
	public String toString() {
		return "StreamMetadata(messageId=" + streamId + ", title='" + title + ", file=" + filename + "')";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Title can change through setTitle, so an instance held in a hashed collection must not
		// be retitled.
		result = prime * result + ((filename == null) ? 0 : filename.hashCode());
		result = prime * result + streamId;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StreamMetadataImpl other = (StreamMetadataImpl) obj;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		if (streamId != other.streamId)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title)) 
			return false;
		return true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUploadState(UploadState uploadState) {
		this.uploadState = uploadState;
	}

	public void setPrivacy(Privacy privacy) {
		this.privacy = privacy;
	}

	public void setDate(long date) {
		this.date = date;

        final CharSequence charSequence = DateFormat.format(QikApp.context().getString(R.string.inbox_dateformat), new Date(date));
        formattedDate = charSequence.toString();
        // The first character is upper-cased for display.
        formattedDate = formattedDate.substring(0, 1).toUpperCase() + formattedDate.substring(1);

        // Always a 12-hour clock with an AM/PM marker, whatever the date format resource says.
        final CharSequence time = DateFormat.format("h:mm aa", new Date(date));
        formattedTime = time.toString();
	}

	public boolean isLocal() {
		return uploadState == UploadState.LOCAL;
	}

	public boolean isUploading() {
		return uploadState == UploadState.UPLOAD_REQUESTED || uploadState == UploadState.UPLOAD_STARTED;
	}

	public boolean isUploaded() {
		return uploadState == UploadState.UPLOADED;
	}

	/**
	 * Short-circuits: the HTTP check runs only when the stream is not requested or uploading.
	 */
	public boolean isOnWeb() {
		return isUploading() || isAvailableOverHttp();
	}
	
	private boolean isAvailableOverHttp() {
		// Starts true so that only a 404 counts as absent; IO errors and a logged-out account
		// leave the stream treated as on the web.
		boolean isAvailable = true;
		try {
			int status = Web.common.get(Hosts.api2Secure()+"streams/"+getUuid()).getStatusCode();
			QLog.d(TAG, "isOnWeb status = "+status);
			if(status == HttpStatus.SC_NOT_FOUND)
				isAvailable = false;
		} catch (IOException e) {
			QLog.e(TAG, "IO Exception in isOnWeb()", e);
		} catch (AccountLoggedOutException e) {
			QLog.e(TAG, "Signed off");
		}
		return isAvailable;
	}

	public boolean isRecordedToday() {
		long currentTime = System.currentTimeMillis();
		// Both times are shifted by the local zone offset before integer division by the day
		// length, so the comparison uses local calendar days, not UTC days.
		currentTime += TimeZone.getDefault().getOffset(currentTime);
		long entryTime = this.date;
		entryTime += TimeZone.getDefault().getOffset(entryTime);
		return currentTime/MS_IN_A_DAY == entryTime/MS_IN_A_DAY;
	}

	public void requestUpload() {
		// Queues the upload, bumps the pending counter, marks the state and the DB as requested,
		// then wakes the network service.
		StreamUploader.uploadExistingStream(getStreamId(), getFileName());
		StreamUploadsCounter.assumePendingUpload();
		setUploadState(UploadState.UPLOAD_REQUESTED);
		DB.getInstance().setStreamRequested(streamId, true);
		NetworkService.sendGoOnlineIntent();
	}

	public void onDeletedOnServer() {
		// The counter is adjusted only for started or uploaded streams; a requested upload is
		// counted down separately by StreamMetadataDao.deleteStream.
		if(uploadState == UploadState.UPLOAD_STARTED || uploadState == UploadState.UPLOADED)
			StreamUploadsCounter.assumeServerDeletion();
		setUploadState(UploadState.LOCAL);
	}

	public boolean checkAndResetUploadState() {
		// A local or uploading stream is never reset here; a stream found absent is returned to
		// LOCAL, loses its uuid and DB availability, and gets a new short id.
		if(!isLocal() && !isOnWeb()) {
			QLog.d(TAG, "stream was deleted on web: " + streamUuid + filename);
			onDeletedOnServer();
			cleanUuid();
			DB.getInstance().setStreamAvailable(getStreamId(), null);
			DB.getInstance().regenerateShortId(streamId);
			NetworkService.sendUpdateCapabilitiesIntent();
		}
		return isLocal();
	}
}
