package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends a ProfileRequest and gives the loader either the parsed reply or the server's error code.
 */
public class ConnectionProfile extends ConnectionBase
{

	private final LoaderProfile mLoader;
	private final ProfileRequest mRequest;

	public ConnectionProfile(String url, int port, LoaderProfile loader, ProfileRequest request)
	{
		super(url, port);
		this.mLoader = loader;
		this.mRequest = request;
	}

	@Override
	public void send() throws IOException
	{
		DataOutputStream dos = getDOS();

		// protocol id
		dos.writeInt(Protocol.TYPE_PROFILE);

		// version id
		ConnectionBase.sendVersion(dos);

		// driskID, -1 for a profile request
		dos.writeInt(-1);

		// send the profile request
		mRequest.send(dos);
	}

	@Override
	public void receive() throws IOException
	{

		DataInputStream dis = getDIS();
		// The update and user-status checks see this code first. If either handles it, nothing
		// else is read.
		int protocolID = dis.readInt();

		// check for updates
		if ( checkUpdate(protocolID) )
		{
			return;
		}

		// check user status
		if ( checkUserStatus(protocolID) )
		{
			return;
		}

		// TYPE_ERROR is followed by a single int. Any other code is treated as a profile payload.
		if ( protocolID == Protocol.TYPE_ERROR )
		{
			// request failed, pass the error code to the loader
			int errorCode = dis.readInt();

			mLoader.onFail(errorCode);
		}
		else
		{
			// The ProfileRequest constructor reads the rest of the reply from the same stream.
			ProfileRequest request = new ProfileRequest(dis);

			// pass the response to the loader
			mLoader.onSuccess(request);
		}
	}

	@Override
	public void connectionError(Exception e)
	{
		// let the loader know we got an exception and handle it
		mLoader.connectionError(e);
	}

	@Override
	public void promptUpdate(int versionCode)
	{
		// let the loader handle this
		mLoader.promptUpdate(versionCode);
	}

	@Override
	public void alertBanned()
	{
		// let the loader handle this
		mLoader.alertBanned();
	}

}
