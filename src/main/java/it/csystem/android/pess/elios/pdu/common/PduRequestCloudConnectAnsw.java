/*
 * Decodes the one-byte reply (id 0x8A) to the cloud connect request. The status byte at mData[0]
 * is either tested for plain success or mapped onto TcpWorker's connection result enum for a more
 * detailed outcome.
 */
package it.csystem.android.pess.elios.pdu.common;

import it.csystem.android.pess.elios.TcpWorker;
import it.csystem.android.pess.elios.pdu.PduAnsw;

public class PduRequestCloudConnectAnsw extends PduAnsw
{
    public static final byte PduId = (byte) 0x8A;
    public static final int PduDataSize = 1;
    private static final long serialVersionUID = 1625995708167641454L;

    /**
     * Status codes carried in mData[0]; getCloudConnectionResult maps each of these five to its
     * own enum value.
     */
    public static final byte CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_OK                     = 0x00;
    public static final byte CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_INVALID_CREDENTIAL     = 0x01;
    public static final byte CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_INVALID_CENTRAL        = 0x02;
    public static final byte CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_CENTRAL_NOT_CONNECTED  = 0x03;
    public static final byte CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_BUSY                   = 0x04;

    public PduRequestCloudConnectAnsw(byte[] data)
    {
        super(data, PduId, PduDataSize, PduRequestCloudConnectAnsw.class);
    }

    /**
     * True only when the status byte is 0x00; every other code, listed or not, counts as a failed
     * connection.
     */
    public boolean isConnectionSuccessful() {
        return mData[0] == CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_OK;
    }

    public TcpWorker.E_CONNECTION_RESULT getCloudConnectionResult() {
        // This default covers any status byte outside 0x00..0x04, so an unlisted code such as 0x07
        // is reported as an invalid central rather than as success.
        TcpWorker.E_CONNECTION_RESULT res = TcpWorker.E_CONNECTION_RESULT.CLOUD_INVALID_CENTRAL;
        switch(mData[0]) {
            case CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_OK:
                res = TcpWorker.E_CONNECTION_RESULT.CONNECTION_OK;
                break;

            case CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_INVALID_CREDENTIAL:
                res = TcpWorker.E_CONNECTION_RESULT.CLOUD_INVALID_CREDENTIAL;
                break;

            case CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_INVALID_CENTRAL:
                res = TcpWorker.E_CONNECTION_RESULT.CLOUD_INVALID_CENTRAL;
                break;

            case CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_CENTRAL_NOT_CONNECTED:
                res = TcpWorker.E_CONNECTION_RESULT.CLOUD_CENTRAL_NOT_CONNECTED;
                break;

            case CMD_REQUEST_CLOUD_CONNECT_ANSW_RESPONSE_BUSY:
                res = TcpWorker.E_CONNECTION_RESULT.CLOUD_BUSY_CENTRAL;
                break;
        }
        return res;
    }
}
