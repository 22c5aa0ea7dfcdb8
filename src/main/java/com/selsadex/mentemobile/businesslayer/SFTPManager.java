/*
 * Holds one SFTP connection made with JSch. The constructor logs in with a password, opens an sftp
 * channel and changes to RAW_EEG_BASE_CLOUD_DIRECTORY. If any step fails, the error is only
 * printed, so GetChannelSftp can return null. Close shuts down the channel and then the session,
 * and it skips any part that was never created.
 */
package com.selsadex.mentemobile.businesslayer;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.Properties;

public class SFTPManager
{	
	private JSch jsch;
	private Session sFTPSession;
	private Channel channel;
	private ChannelSftp channelSftp;
	
	public SFTPManager(String userName, String password, String ipAddress)
	{
		try
		{
			jsch = new JSch();
			sFTPSession = jsch.getSession(userName, ipAddress, Helper.SFTP_PORT);
			sFTPSession.setPassword(password);
			
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			
			sFTPSession.setConfig(config);
			sFTPSession.connect();
			
			channel = sFTPSession.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp)channel;
			channelSftp.cd(Helper.RAW_EEG_BASE_CLOUD_DIRECTORY);
		} 
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public ChannelSftp GetChannelSftp()
	{
		return channelSftp;
	}
	
	public void Close()
	{
		if (channelSftp != null) channelSftp.exit();
		if (channel != null) channel.disconnect();
		if (sFTPSession != null) sFTPSession.disconnect();
	}
}
