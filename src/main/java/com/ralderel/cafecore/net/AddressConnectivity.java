package com.ralderel.cafecore.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connectivity by reaching a host: enabled when a TCP connection to its port 80 opens within the
 * timeout. Plain Java cannot tell Wifi from other networks, so Mode.Wifi answers as Enabled.
 */
public class AddressConnectivity extends Connectivity
{
    private static final int PORT = 80;

    private final String host;
    private final int timeoutMillis;

    public AddressConnectivity(String host, int timeoutMillis)
    {
        this.host = host;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public boolean isEnabled()
    {
        if (getMode() == Mode.Disabled)
        {
            return false;
        }
        // The name is resolved here, on each call, so a network that comes back is seen.
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, PORT), timeoutMillis);
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
                // Nothing was sent; a failed close changes no answer.
            }
        }
    }
}
