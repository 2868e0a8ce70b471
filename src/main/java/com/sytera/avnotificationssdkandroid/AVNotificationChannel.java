package com.sytera.avnotificationssdkandroid;

/**
 * One channel's settings, as the game passes them to CreateNotificationChannels.
 */
public class AVNotificationChannel
{
	public String channelId;
	public String channelName;
	public String channelDescription;

	public AVNotificationChannel(String channelId, String channelName, String channelDescription)
	{
		this.channelId = channelId;
		this.channelName = channelName;
		this.channelDescription = channelDescription;
	}
}
