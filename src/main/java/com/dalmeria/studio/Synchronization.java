/*
 * Pulls server-side changes made since the last stored sync time, writes them into local SQL
 * models and then records the server's new time. Subclasses supply the feed URL and the models;
 * each model is keyed by its table name, which must match the table names in the feed.
 * execute(Integer, SyncListener) fetches the feed, lets the listener replace the parsed tables,
 * applies them and can pad the run to a minimum duration. executeAsync runs the same steps in a
 * RemoteAsyncTask and turns the outcome into listener callbacks. mWorking blocks a second
 * concurrent run on one instance, and mSuccessfull decides whether the new time is stored.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Synchronization extends XMLNode {

	/**
	 * Fallback start time when nothing is stored; its 14 digits pass the format check in
	 * execute().
	 */
	public static final String DEFAULT_TIME = "19700101000000";
	public static final String SHARED_KEY_LAST_UPDATE = "sync_time";
	
	/**
	 * When non-null, getLastSyncTime returns this instead of the stored time.
	 */
	private static String mForceTime = null;
	
	/**
	 * Thrown by readBasic when the feed's appversion number is above the installed versionCode; it
	 * carries the feed's message and force flag.
	 */
	public class AppVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final boolean mForce;
		private final Integer mVersion;
		private final String mMessage;
		
		public AppVersionException(Integer number, String message, boolean force) {
			this.mForce = force;
			this.mVersion = number;
			this.mMessage = message;
		}
		
		public final String getMessage() {
			return this.mMessage;
		}
		
		public final Integer getVersion() {
			return this.mVersion;
		}
		
		public final boolean getIsForced() {
			return this.mForce;
		}
	}
	
	/**
	 * Thrown by readBasic when the feed's meta record has an error entry, with that entry as the
	 * code.
	 */
	public class MetaErrorException extends Exception {
		private static final long serialVersionUID = 1L;
		public Integer mErrorCode;
		
		public MetaErrorException(Integer errorCode) {
			this.mErrorCode = errorCode;
		}
		
		public final Integer getCode() {
			return this.mErrorCode;
		}
	}
	
	/**
	 * Returned, not thrown, by doInBackground to mark a run that ended without a meta or version
	 * exception.
	 */
	private class Valid extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public interface SyncListener {
		/**
		 * The returned list replaces the parsed tables before apply runs, so the listener may
		 * filter or reorder them.
		 */
		public ArrayList<SynchronizationTable> onAfterExecute(Context context, ArrayList<SynchronizationTable> allTables);
		
		/**
		 * Returning true here or from onAppVersionMissmatch still treats the run as completed and
		 * leads to onCompleted.
		 */
		public boolean onError_Meta(Context context, int errorCode, MetaErrorException e);
		public boolean onAppVersionMissmatch(Context context, Integer version, String message, boolean force, AppVersionException e);
		public void onError_Unknown(Context context);
		public void onError_NoNetwork(Context context);
		
		public void onPreExecute();
		public void onCompleted(Context context, ArrayList<SynchronizationTable> allTables, String message);
	}
	
	public class SynchronizationRecord {
		
		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;
		
		private final Integer mId;
		private final Integer mType;
		private final Record mFields;
		
		/**
		 * Any type string other than INSERT, UPDATE or DELETE is treated as UPDATE; for example,
		 * "MERGE" gives 2.
		 */
		public SynchronizationRecord(Integer id, String type, Record fields) {
			Integer intType = SynchronizationRecord.UPDATE;
			
			if (type.equals("INSERT")) { intType = SynchronizationRecord.INSERT; }
			else if (type.equals("UPDATE")) { intType = SynchronizationRecord.UPDATE; }
			else if (type.equals("DELETE")) { intType = SynchronizationRecord.DELETE; }
			
			this.mId = id;
			this.mType = intType;
			this.mFields = this.loadFields(fields);
		}
		
		private Record loadFields(Record input) {
			// The record's id is placed in the field set and the feed fields are merged in, so
			// save() receives the key.
			return new Record("id", this.mId).merge(input);
		}
		
		/**
		 * Applies this one record directly; a failure is logged and clears the outer mSuccessfull,
		 * so the new sync time is not stored.
		 */
		public void execute(SQLModel table) {
			if (table == null) return;
			try {
				switch (this.mType) {
					case SynchronizationRecord.INSERT:
					case SynchronizationRecord.UPDATE:
						
						table.save(this.mFields);
						
						break;
					case SynchronizationRecord.DELETE:
						
						table.delete(this.mId.intValue());
						
						break;
				}
			} catch (Exception e) {
				Global.debug(e.toString() + ": " + e.getMessage(), 5);
				Synchronization.this.mSuccessfull = false;
				e.printStackTrace();
			}
		}
		
		public Integer getId() {
			return this.mId;
		}
		
		public Integer getType() {
			return this.mType;
		}
		
		public Record getFields() {
			return this.mFields;
		}
	}
	
	public class SynchronizationTable {
		private final String mName;
		private final Integer mCache;
		private final ArrayList<SynchronizationRecord> mRecords;
		
		/**
		 * Each feed record must supply id, type and fields.
		 */
		public SynchronizationTable(String name, Integer cache, RecordSet records) {
			this.mRecords = new ArrayList<SynchronizationRecord>();
			
			this.mName = name;
			this.mCache = cache;
			
			for (Record record: records) {
				this.mRecords.add(new SynchronizationRecord(
					record.getInt("id"),
					record.get("type"),
					record.getRecord("fields")
				));
			}
		}
		
		/**
		 * Deletes run one by one as they are met, while inserts and updates are gathered and
		 * written by one saveAll afterwards. So a delete and an update of the same id in one batch
		 * end with the update saved, whatever their order. Returns the count of all records
		 * including deletes, or null when there is no model.
		 */
		public Integer synchronize(SQLModel table) throws InvalidKeyException, IOException {
			RecordSet sync = new RecordSet();
			Integer size = this.mRecords.size();
			
			if (table != null) {
				for (int i = 0; i < size; i++) {
					SynchronizationRecord record = this.mRecords.get(i);
					
					switch (record.mType) {
					case SynchronizationRecord.INSERT:
					case SynchronizationRecord.UPDATE:
						
						sync.add(record.mFields);
						
						break;
					case SynchronizationRecord.DELETE:
						
						table.delete(record.mId.intValue());
						
						break;
					}
					
				}
				
				table.saveAll(sync);
				
				// A positive cache value limits the local table through truncateCache, so cache 50
				// calls truncateCache(50); 0 leaves the table alone.
				if (this.mCache > 0) {
					table.truncateCache(this.mCache);
				}
				
				return size;
			} else {
				Global.debug("Error in model while synchronizing table " + this.mName, 2);
				return null;
			}
		}
		
		public String getName() {
			return this.mName;
		}
		
		public Integer getCache() {
			return this.mCache;
		}
		
		public ArrayList<SynchronizationRecord> getRecords() {
			return this.mRecords;
		}
	}
	
	private Record mDataRoot;
	@SuppressWarnings("unused")
	private Record mDataMeta;
	
	@SuppressWarnings("unused")
	private Record mDataAppversion;
	
	@SuppressWarnings("unused")
	private String mDataMessage;
	
	/**
	 * Reset at the start of each run and cleared by any failure; apply stores the new time only
	 * while it is true.
	 */
	private boolean mSuccessfull = true;
	
	private int mTotalRecords;
	private final Context mContext;
	/**
	 * Volatile so that the reset at the end of a run is seen by other threads that check the flag.
	 */
	private volatile boolean mWorking;
	
	private String mTime;
	/**
	 * Models keyed by table name and matched against each feed table in apply.
	 */
	private final HashMap<String,SQLModel> models;
	private ArrayList<SynchronizationTable> mTables;
	
	public Synchronization(Context context) {
		
		this.mWorking = false;
		this.mTotalRecords = 0;
		this.mTime = null;
		this.models = new HashMap<String, SQLModel>();
		this.mTables = new ArrayList<SynchronizationTable>();
		this.mContext = context;
		
		// Called during construction, so a subclass's own fields are not yet initialised when
		// defineUsedModels runs.
		SQLModel[] models = this.defineUsedModels(this.mContext);
		for (SQLModel model: models) {
			this.models.put(model.getTable().getName(), model);
		}
	}
	
	protected abstract String defineURL(Context context);
	
	protected abstract SQLModel[] defineUsedModels(Context context);
	
	private int execute() throws MetaErrorException, AppVersionException, Exception {
		
		// Test and set under the lock, so only one run proceeds; a second caller gets -1 at once.
		synchronized (this) {
			if (this.mWorking) return -1;
			this.mWorking = true;
		}
		this.mSuccessfull = true;
		
		try {
			
			this.mTotalRecords = 0;
			this.mTables = new ArrayList<SynchronizationTable>();
			this.mTime = Synchronization.getLastSyncTime(this.mContext);
			// Only digits are kept, so a stored "1970-01-01 00:00:00" becomes "19700101000000" and
			// passes the 14-digit check below.
			this.mTime = this.mTime.replaceAll("[^0-9]", "");
			
			if (!this.mTime.matches("^[0-9]{14}")) {
				throw new Exception("Supplied time is not in the valid format");
			}
			
			// The time is appended as a path segment, for example base + "/time:19700101000000".
			String requestURL = this.defineURL(this.mContext) + "/time:" + this.mTime;
			Record data = new Record(RemoteContent.readJSON(requestURL, null, null, this.mContext));
			
			Global.debug("Synchornization: " + requestURL, 4);
			
			// Problems in the feed surface as exceptions thrown by readBasic, which otherwise
			// returns null.
			Exception e = this.readBasic(data);
			
			if (e == null) {
				
				// The server's sync time replaces the requested one here; apply stores it later
				// only if nothing failed.
				this.mTime = this.mDataRoot.getRecord("sync").get("time");
				Global.debug("    Synchronized at: " + this.mTime, 4);
				
				this.mTotalRecords = this.mDataRoot.getRecord("sync").getInt("changes");
				Global.debug("    Total records: " + this.mTotalRecords, 4);
				
				this.mDataMessage = this.mDataRoot.get("message");
				if (this.mDataMessage == null || this.mDataMessage.equals("")) {
					Global.debug("    No message from the feed", 4);
				} else {
					Global.debug("    Message: " + this.mDataMessage, 4);
				}
				
				Record syncRecord = this.mDataRoot.getRecord("sync");
				Object syncData = syncRecord.getObject("data");
				
				// Tables are read only when sync.data is a non-empty record; otherwise the run
				// yields no tables.
				if (syncData instanceof Record && !((Record)syncData).isEmpty()) {
					Record tableRecord = (Record)syncData;
					
					RecordSet tableRecords = tableRecord.getRecordSet("table");
					// Tables are appended to mTables, which each run starts empty.
					for (Record tmpRecord: tableRecords) {
						this.mTables.add(new SynchronizationTable(
							tmpRecord.get("name"),
							tmpRecord.getInt("cache"),
							tmpRecord.getRecordSet("records")
						));
					}
				}
				
				Global.debug("-------------------", 4);
			}
			
			// Cleared before returning so the instance can run again.
			this.mWorking = false;
			return this.mTotalRecords;
		} catch (Exception e) {
			// Resetting mWorking on failure keeps a failed run from blocking every later run.
			this.mSuccessfull = false;
			this.mWorking = false;
			
			// Continue throwing the exception
			throw e;
		}
	}
	
	/**
	 * Clears any forced time, so getLastSyncTime falls back to the stored value.
	 */
	public void setForceTime() {
		Synchronization.mForceTime = null;
	}
	
	/**
	 * A meta error is raised before the version is checked. For the version check, a feed number
	 * of 12 against an installed versionCode of 11 throws, and 11 or lower passes.
	 */
	private Exception readBasic(Record data) throws NullPointerException, MetaErrorException, AppVersionException {
		
		this.mDataRoot = data;
		this.mDataMeta = this.mDataRoot.getRecord("meta");
		
		// Check for any errors from meta data
		if (this.mDataMeta.getObject("error") != null) {
			throw new MetaErrorException(this.mDataMeta.getInt("error"));
		}
		
		// Check if the local app is oudated
		try {
			this.mDataAppversion = this.mDataRoot.getRecord("appversion");
			if (this.mDataAppversion.getInt("number") > this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionCode) {
				throw new AppVersionException(this.mDataAppversion.getInt("number"), this.mDataAppversion.get("message"), this.mDataAppversion.getBool("force"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			this.mSuccessfull = false;
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Tables whose name has no model are skipped with a log line and do not clear mSuccessfull, so
	 * the new time is still stored.
	 */
	private void apply() throws InvalidKeyException, IOException {
		
		for (int i = 0; i < this.mTables.size(); i++) {
			SynchronizationTable table = this.mTables.get(i);
			String tbName = table.getName();
			
			SQLModel tbModel = this.models.get(tbName);
			if (tbModel != null) {
				Integer total = table.synchronize(tbModel);
				
				if (total != null) {
					Global.debug("Table `" + tbName + "` synchronized a total of " + total + " records", 6);
				}
			} else {
				Global.debug("Model handler for table `" + tbName + "` not found", 2);
			}
		}
		
		if (this.mSuccessfull) {
			// commit() writes the preference synchronously before apply returns.
			PreferenceManager.getDefaultSharedPreferences(this.mContext).edit().putString(Synchronization.SHARED_KEY_LAST_UPDATE, this.mTime).commit();
		}
	}
	
	public int getTotalRecords() {
		return this.mTotalRecords;
	}
	
	public String getMessage() {
		return this.mDataMessage != null ? this.mDataMessage : "";
	}
	
	public ArrayList<SynchronizationTable> getTables() {
		return this.mTables;
	}
	
	// Public static methods
	
	public static void resetTime(Context context) {
		// Removing the key makes the next run ask for changes since DEFAULT_TIME, unless a forced
		// time is set.
		Global.debug("Time has been reseted!", 3);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().remove(Synchronization.SHARED_KEY_LAST_UPDATE).commit();
	}
	
	public static String getLastSyncTime(Context context) {
		// A forced time takes priority; otherwise the stored time is used, or DEFAULT_TIME when
		// none is stored.
		return mForceTime == null ? PreferenceManager.getDefaultSharedPreferences(context).getString(
			Synchronization.SHARED_KEY_LAST_UPDATE,
			Synchronization.DEFAULT_TIME
		) : mForceTime;
	}
	
	public static boolean hasBeenCompletedAtLeastOnce(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
			Synchronization.SHARED_KEY_LAST_UPDATE,
			Synchronization.DEFAULT_TIME
		) != Synchronization.DEFAULT_TIME;
	}
	
	public Context getContext() {
		return this.mContext;
	}
	
	/**
	 * If the fetch throws, the exception leaves before apply runs, so nothing is written and the
	 * stored time stays unchanged.
	 */
	public void execute(Integer minDuration, final SyncListener listener) throws MetaErrorException, AppVersionException, Exception {
		long start = System.currentTimeMillis();
		
		// A run already busy on this instance is left to finish on its own
		if (this.execute() == -1) return;
		
		if (listener != null) {
			this.mTables = listener.onAfterExecute(this.getContext(), this.mTables);
		}
		
		this.apply();
		
		if (minDuration != null) {
			// Pads the run to minDuration milliseconds: with 3000 and a run of 1200 ms it sleeps
			// 1800 ms, and a run that is already longer does not sleep.
			long remainingTime = minDuration - System.currentTimeMillis() + start;
			
			if (remainingTime > 0) {
				Thread.sleep(remainingTime);
			}
		}
	}
	
	// Asynchronous method
	
	public void executeAsync(final Integer minDuration, final SyncListener listener) {
		
		// The two exceptions the listener can judge are returned as values from doInBackground;
		// other exceptions propagate out of doInBackground to RemoteAsyncTask.
		new RemoteAsyncTask<Exception>() {

			@Override
			protected void onPreExecute() {
				listener.onPreExecute();
			}

			@Override
			protected Exception doInBackground() throws Exception {
				try {
					Synchronization.this.execute(minDuration, listener);
				} catch (MetaErrorException | AppVersionException e) {
					return e;
				}
				return new Valid();
			}

			@Override
			protected void onSuccess(Exception result) {
				
				// Let the listener decide whether the synchronization is completed
				boolean isCompleted = true;
				// Any non-Valid result other than the two listener-judged exceptions is treated as
				// not completed.
				if (!(result instanceof Valid)) {
					if (result instanceof MetaErrorException) {
						MetaErrorException exception = (MetaErrorException)result;
						isCompleted = listener.onError_Meta(Synchronization.this.getContext(), exception.getCode(), exception);
					} else if (result instanceof AppVersionException) {
						AppVersionException exception = (AppVersionException)result;
						isCompleted = listener.onAppVersionMissmatch(
								Synchronization.this.getContext(),
								exception.getVersion(),
								exception.getMessage(),
								exception.getIsForced(),
								exception
						);
					} else {
						isCompleted = false;
					}
				}
				
				if (isCompleted) {
					listener.onCompleted(Synchronization.this.getContext(), Synchronization.this.getTables(), Synchronization.this.getMessage());
				} else {
					// Marks the run unsuccessful when the listener declines completion.
					Synchronization.this.mSuccessfull = false;
				}
			}

			@Override
			protected void onCancelled() {
				// Do nothing
			}

			@Override
			protected void onError_NoNetwork() {
				listener.onError_NoNetwork(Synchronization.this.getContext());
			}

			@Override
			protected void onError_NetworkTimeout() {
				// A timeout is reported to the listener as onError_Unknown, the same as other
				// errors below.
				listener.onError_Unknown(Synchronization.this.getContext());
			}

			@Override
			protected void onError_Other(Exception e) {
				listener.onError_Unknown(Synchronization.this.getContext());
			}
		}.execute(this.getContext(), null);
	}
}
