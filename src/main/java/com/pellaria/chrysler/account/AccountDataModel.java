/*
 * Declares a SQL-backed model whose table, user_data_model, has two VARCHAR columns, user_id and
 * plate_number, which it hands to the base model through setTable.
 */
package com.pellaria.chrysler.account;

import android.content.Context;

import com.pellaria.chrysler.AppModel;
import com.dalmeria.studio.data.SQLModel;

public class AccountDataModel extends AppModel {
	
	private static final long serialVersionUID = 1l;
	
	public AccountDataModel( Context pContext ) {
		super( pContext );
	}
	
	@Override
	protected SQLModel.Table setTable() {
		String[] vColumns = new String[]{
				"user_id VARCHAR",
				"plate_number VARCHAR"
		};
		return new SQLModel.Table( "user_data_model", vColumns );
	}
}
