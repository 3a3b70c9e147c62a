package uk.co.pellator.utils;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

/**
 * Names in an RMI registry. The encoder and SageTV share one registry on this machine, started by
 * whichever program comes first.
 */
public class RmiHelper {

	/**
	 * Starts a registry on the port, unless this or another program already runs one there.
	 */
	public static void startupLocalRmiRegistry(int port) throws RemoteException {
		try {
			LocateRegistry.createRegistry(port);
		} catch (ExportException e) {
			// the port is taken: use the registry already there, which must answer
			LocateRegistry.getRegistry(port).list();
		}
	}

	public static void rebind(String host, int port, String name, Remote remote) throws RemoteException {
		LocateRegistry.getRegistry(host, port).rebind(name, remote);
	}

	public static void unbind(String host, int port, String name) throws RemoteException, NotBoundException {
		LocateRegistry.getRegistry(host, port).unbind(name);
	}

	public static Remote lookup(String host, int port, String name) throws RemoteException, NotBoundException {
		return LocateRegistry.getRegistry(host, port).lookup(name);
	}
}
