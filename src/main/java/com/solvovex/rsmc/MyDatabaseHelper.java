/*
 * Creates the local SQLite schema the first time the file is opened: two tables with untyped
 * columns, userinfo for saved logins and urlinfo for server addresses. urlinfo is seeded with the
 * default address for PubInfo.DBID, so checkURL finds a row on a fresh install.
 */
package com.solvovex.rsmc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvovex.sixxcx.Util.PubInfo;

public class MyDatabaseHelper extends SQLiteOpenHelper
{
	// 建表
	final String userinfo = "create table userinfo(username,password,zddlbz,logontime)";
	final String urlinfo = "create table urlinfo(dbid,url)";

	public MyDatabaseHelper(Context context, String name, int version)
	{
		super(context, name, null, version);
	}

	@Override public void onCreate(SQLiteDatabase db)
	{
		// 建表
		db.execSQL(userinfo);
		db.execSQL(urlinfo);
		db.execSQL("insert into urlinfo(dbid,url) values(?,?)", new String[] { PubInfo.DBID, PubInfo.URL + "/mhso/welcome.jsp" });
	}

	/**
	 * Empty, so raising the version that MainActivity passes changes no tables.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
