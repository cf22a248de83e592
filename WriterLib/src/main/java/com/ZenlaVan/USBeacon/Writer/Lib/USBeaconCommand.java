package com.ZenlaVan.USBeacon.Writer.Lib;

import java.util.Random;

public class USBeaconCommand {
	// command implement
	public static final int BUF_LEN = 18;

	public static final byte CMD_CHECK_ACC_UUID = 0x03;
	public static final byte CMD_SET_ACC_UUID = 0x04;
	public static final byte CMD_GET_INFO = 0x06;
	public static final byte CMD_W_BUZZER = 0x2D;

	// err code implement
	public static final byte ACK_SUCCESS = (byte)0x80;	// Success
	public static final byte ERR_ERROR = (byte)0x81;	// failed
	public static final byte ERR_ACC_UUID = (byte)0x82;	// Invalid access UUID
	public static final byte ERR_AUTH = (byte)0x83;		// Authentication required
	public static final byte ERR_BEACON_UUID = (byte)0x84;	// Invalid Beacon UUID
	public static final byte ERR_ACC_FREE = (byte)0x85;		// Module is free
	public static final byte ERR_ACC_NOT_MATCH = (byte)0x86;// Assigned access UUID and received access UUID are not matched
	public static final byte ERR_SYNTAX = (byte)0x87;		// Syntax Error
	public static final byte ERR_CMD_NOT_FOUND = (byte)0x88;// Command not found

	// default Beacon UUID
	public static final byte[] DEF_UUID_RAW = {(byte)0xe2, (byte)0xc5, 0x6d, (byte)0xb5,
	(byte)0xdf, (byte)0xfb, 0x48, (byte)0xd2, (byte)0xb0, 0x60, (byte)0xd0, (byte)0xf5,
	(byte)0xa7, 0x10, (byte)0x96, (byte)0xe0};
	
	/**
	 * Every frame is BUF_LEN (18) bytes. Index 1 holds cmd, and the payload starts at index 2.
	 * Index 0 and any bytes after the payload keep random filler. At most 16 data bytes fit; a
	 * longer array makes System.arraycopy throw IndexOutOfBoundsException.
	 */
	public static byte[] genCmdData(byte cmd, byte[] data)
	{
		byte[] newData = new byte[BUF_LEN];

		Random rand = new Random();
		rand.nextBytes(newData);
		newData[1] = cmd;
		System.arraycopy(data, 0, newData, 2, data.length);

		return newData;
	}

	/**
	 * Single-byte form of the same layout: cmd at index 1, data at index 2, and the other 16 bytes
	 * random.
	 */
	public static byte[] genCmdData(byte cmd, byte data)
	{
		byte[] newData = new byte[BUF_LEN];

		Random rand = new Random();
		rand.nextBytes(newData);
		newData[1] = cmd;
		newData[2] = data;

		return newData;
	}

	public static byte[] genCmd(byte cmd)
	{
		byte[] newData = new byte[BUF_LEN];

		Random rand = new Random();
		rand.nextBytes(newData);
		newData[1] = cmd;

		return newData;
	}
}
