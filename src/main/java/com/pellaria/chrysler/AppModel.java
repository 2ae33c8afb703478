package com.pellaria.chrysler;

import android.content.Context;

import com.pellaria.chrysler.account.AccountDataModel;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.SQLModel;

/**
 * The app's local database. Subclasses give their table through setTable().
 */
public abstract class AppModel extends SQLModel {

	private static final long serialVersionUID = 1L;

	public AppModel(Context context) {
		super(context);
	}

	@Override
	protected Database setDatabase() {
		return new Database("app.db", 1);
	}

	@Override
	protected SQLModel[] registeredModels() {
		return new SQLModel[] { new AccountDataModel(getContext()) };
	}

	/**
	 * Returning false makes the helper drop and recreate every registered table.
	 */
	@Override
	protected boolean onUpgrade(int oldVersion, int newVersion) {
		return false;
	}

	@Override
	protected boolean debugEnabled() {
		return Global.isDebugValue(Global.VERBOSE);
	}
}
