/*
 * Process-wide holder for one serial port name, reached through a lazily created single instance.
 */
package com.tallanor.drivers.data;

public class TcnShareUseData {

	private static TcnShareUseData m_Instance = null;

	public static synchronized TcnShareUseData getInstance() {
		if (m_Instance == null)
			m_Instance = new TcnShareUseData();
		return m_Instance;
	}

	/**
	 * Stays null until setBoardSerPortMDB is called.
	 */
	private String mBoardSerPortMDB;

	public void setBoardSerPortMDB(String MdbSerPort) {

		mBoardSerPortMDB = MdbSerPort;

	}

	public String getBoardSerPortMDB() {

		return mBoardSerPortMDB;

	}

}
