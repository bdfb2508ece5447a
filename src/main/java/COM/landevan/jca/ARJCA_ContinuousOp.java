/*
 * Keeps one standalone PKCS#11 session on a slot open across several operations. Initialize opens
 * it and optionally logs in, GetSession hands it out, and Close logs out if needed and closes it.
 * finalize closes any session that Close left open.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

public class ARJCA_ContinuousOp
{
	private ARJCA_Context Context;
	private AR_JPKCS11Session Session;
	private AR_JPKCS11Slot Slot;
	private boolean LoggedIn;

	public ARJCA_ContinuousOp(AR_JPKCS11Slot Slot)
	{
		Context = new ARJCA_Context();
		this.Slot = Slot;
		Session = null;
		LoggedIn = false;
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
		if (Session != null)
		{
			Context.CloseStandAloneSession(Session);

			Session = null;
			LoggedIn = false;
		}
	}

	public boolean  Initialize(boolean DoLogin)
	{
		if ((Session = Context.OpenStandAloneSessionOnSlot(Slot)) == null)
			return false;

		if (DoLogin)
		{
			// A failed login closes the session that was just opened and leaves Session null, so
			// GetSession reports no session.
			if (! Context.Login(Session, null))
			{
				Context.CloseStandAloneSession(Session);
				Session = null;
				return false;
			}
			LoggedIn = true;
		}

		return true;
	}

	public AR_JPKCS11Session GetSession()
	{
		return Session;
	}

	public void Close()
	{
		if (Session == null)
			return;

		// Logout runs only when Initialize logged in, and always before the session is closed.
		if (LoggedIn)
			Context.Logout(Session);

		Context.CloseStandAloneSession(Session);

		Session = null;
		LoggedIn = false;
	}

}
