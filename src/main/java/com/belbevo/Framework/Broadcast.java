/*
 * Discovers game-zone devices on the Wi-Fi LAN over UDP and keeps a live list of them for the UI.
 * One datagram socket is shared by two worker threads. The broadcast thread drops devices not
 * heard from for five seconds, then sends a 12-byte discovery request to the subnet broadcast
 * address, then sleeps about one second. The receive thread adds or refreshes devices from
 * LobbyInfo packets, asks each device's listed IPs for its ports using an echo number, stores the
 * port replies, and removes devices on LobbyClose. Get the singleton, set a Handler, and call
 * start once, then use pause and resume; list changes reach the Handler as
 * REFRESH_GAMEZONE_DEVICE.
 */
package com.belbevo.Framework;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 寻找Wifi网络中的游戏区设备，当游戏区设备列表有变化时，发送REFRESH_GAMEZONE_DEVICE
 * 给上层Activity做进一步处理。
 */
public class Broadcast {
    /**
     * Supplies the DHCP info used to compute the broadcast address; it comes from the first
     * getInstance call only.
     */
    private WifiManager _Wifi;
    /**
     * Sends discovery broadcasts and port queries, and receives every reply, because devices
     * answer to this socket's ephemeral port. If creation failed it stays null, and both threads
     * exit at their null checks.
     */
    private DatagramSocket _Socket;

    private int TIME_BROADCAST = 1000;  //广播间隔的时间
    /**
     * A device whose timestamp is more than this many ms old is removed. With 1000 ms cycles that
     * is roughly five cycles without a refresh: a device stamped at 10000 survives a check at
     * 15000 and is dropped at 15001.
     */
    private int TIME_OUT_DEVICE = 5000; //游戏区设备超时的时间长度

    /**
     * What-code passed to sendEmptyMessage when the list changes; the Handler's own thread handles
     * it, not the worker threads.
     */
    public static int REFRESH_GAMEZONE_DEVICE = 1;//更新游戏区设备列表的消息

    /**
     * Destination port for both the discovery broadcast and the unicast port queries.
     */
    private static final int BROADCAST_PORT = 11746;
    /**
     * Every packet starts with three 4-byte ints: protocol id, command id and payload size. The
     * payload begins at offset 12.
     */
    private final int HEADER_LENGTH = 12;
    private final int BROADCAST_PROTOCOL_ID = 1570509882;
    /************************************
     * TVPacket Command List
     ************************************/
    private final int PB_PHONE_BROADCAST = 0x00000000;					// = 0,
    /**
     * The receive thread dispatches on LOBBY_INFO, LOBBY_CLOSE and REPLY_LOBBY_CONNECTION_INFO;
     * QUERY_LOBBY_CONNECTION_INFO is only sent, by doSendQueryLobbyPort.
     */
    private final int PB_LOBBY_INFO = 0x00000001;						// = 1,
    private final int PB_LOBBY_CLOSE = 0x00000002;						// = 2,
    private final int PB_QUERY_LOBBY_CONNECTION_INFO = 0x00000003; 		// = 3,
    private final int PB_REPLY_LOBBY_CONNECTION_INFO = 0x00000004; 		// = 4,

    //create Singleton
    private static Broadcast _instance = null;
    /**
     * Creates the socket and both threads but starts neither; start() does that.
     */
    private Broadcast(WifiManager wifi) {
        _Wifi = wifi;

        try {
            _Socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        _BraodcastThread = new BraodcastThread();
        _RecvThread = new RecvThread();
    }

    /**
     * The first check skips locking once the instance exists. The second check, inside the lock,
     * stops two racing callers from each building one. A WifiManager passed on later calls is
     * ignored.
     */
    public static Broadcast getInstance(WifiManager wifi) {
        if(_instance != null)
            return _instance;
        synchronized (Broadcast.class) {
            if (_instance == null) {
                _instance = new Broadcast(wifi);
            }
        }
        return _instance;
    }

    ////////////////////////////////////////////////////

    private BraodcastThread _BraodcastThread = null;
    private RecvThread _RecvThread = null;

    HashMap<String, String> _hmServerinfo = new HashMap<String, String>();
    //存放有效的游戏区设备
    private ArrayList<GameZoneDevice> alGameZoneDevice = new ArrayList<GameZoneDevice>();

    /**
     * Stays null until setHandler is called; while it is null, refresh notifications are skipped.
     */
    private Handler _handler = null;
    public void setHandler(Handler handler) {
        _handler = handler;
    }

    /**
     * Call this once: Thread.start on a thread that is already started throws
     * IllegalThreadStateException, so use pause and resume afterwards.
     */
    public void start() {
        if(_BraodcastThread == null) {
            LogManager.ErrorLog(getClass() , "Braodcast::start , _BraodcastThread == null --> return");
            return;
        }
        if(_RecvThread == null) {
            LogManager.ErrorLog(getClass() , "Braodcast::start , _RecvThread == null --> return");
            return;
        }
        _BraodcastThread.start();
        _RecvThread.start();
    }

    /**
     * Only sets flags. While paused, timestamps are not refreshed and no expiry runs, so the first
     * cycle after resume removes every device older than five seconds.
     */
    public void pause(){
        LogManager.Debug(getClass() , "Braodcast::pause");
        if(_BraodcastThread == null) {
            LogManager.ErrorLog(getClass() , "Braodcast::pause , _BraodcastThread == null --> return");
        }else{
            _BraodcastThread.pause();
        }
        if(_RecvThread == null) {
            LogManager.ErrorLog(getClass() , "Braodcast::pause , _RecvThread == null --> return");
        }else{
            _RecvThread.pause();
        }

    }

    public void resume(){
        if(_BraodcastThread == null) {
            LogManager.ErrorLog(getClass() , "Braodcast::resume , _BraodcastThread == null --> return");
            return;
        }
        if(_RecvThread == null) {
            LogManager.ErrorLog(getClass() , "Braodcast::resume , _RecvThread == null --> return");
            return;
        }
        _BraodcastThread.cont();
        _RecvThread.cont();

    }

    /**
     * Returns the live list, which both worker threads add to and remove from while callers hold
     * it; they change it only while holding the list's own lock.
     */
    public ArrayList<GameZoneDevice> getAllGameZoneDevice(){
        // Iterating the list without synchronizing on it can throw ConcurrentModificationException
        // when a worker thread changes it.
        return alGameZoneDevice;
    }

    /**
     * Each cycle expires stale devices, broadcasts one discovery request, then sleeps
     * TIME_BROADCAST.
     */
    class BraodcastThread extends Thread {
        private boolean _bPause = false;

        public void pause() {
            _bPause = true;
        }

        public void cont() {
            _bPause = false;
        }

        @Override
        public void run() {
            while (true) {
                // While paused, both expiry and sending are skipped, and the flag is polled once a
                // second.
                if (_bPause) {
                    try {
                        Thread.sleep(TIME_BROADCAST);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Without a socket this thread ends for good; resume cannot restart it.
                if (_Socket == null) {
                    LogManager.ErrorLog(getClass() , "BraodcastThread::run _Socket == null --> break");
                    break;
                }

                // A result of 0 means at least one device was removed, so the UI is told to
                // redraw.
                if (handleTimeOutOfGameZoneDeviceList() == 0) {
                    if (_handler != null) {
                        _handler.sendEmptyMessage(REFRESH_GAMEZONE_DEVICE);
                    }
                }
                //发送广播
                try {
                    // The receive thread sets broadcast to false on this same socket for its
                    // unicast queries. Holding the Broadcast lock keeps each flag change and its
                    // send together.
                    synchronized (Broadcast.this) {
                        _Socket.setBroadcast(true);
                        sendDiscoveryRequest(_Socket);
                    }
                } catch (IOException e) {
                    LogManager.ErrorLog(getClass() , "Could not broadcast request");
                }
                try {
                    Thread.sleep(TIME_BROADCAST);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * 处理游戏区设备的超时
         * @return 有设备被移除时为0，否则为-1
         */
        private int handleTimeOutOfGameZoneDeviceList(){
            int iUpdate = -1;
            synchronized (alGameZoneDevice) {
                // The loop walks backwards, so remove(i) only shifts entries that were already
                // checked.
                for(int i = alGameZoneDevice.size() - 1; i >= 0 ; --i){
                    GameZoneDevice clsGameZoneDevice = alGameZoneDevice.get(i);
                    if(clsGameZoneDevice == null)
                        continue;
                    // The comparison is strict: an age of exactly TIME_OUT_DEVICE survives this
                    // pass.
                    if(System.currentTimeMillis() - clsGameZoneDevice.timeStamp > TIME_OUT_DEVICE){
                        alGameZoneDevice.remove(i);
                        iUpdate = 0;
                    }
                }
            }
            return iUpdate;
        }

        /**
         * 广播查找游戏区设备
         */
        private void sendDiscoveryRequest(DatagramSocket socket) throws IOException {
            try{
                // Header only: protocol id, PB_PHONE_BROADCAST, and a payload size of 0, written
                // in native byte order.
                ByteBuffer packet  = ByteBuffer.allocate(HEADER_LENGTH);
                packet.order(ByteOrder.nativeOrder());
                packet.putInt(BROADCAST_PROTOCOL_ID);			//protocol id
                packet.putInt(PB_PHONE_BROADCAST);				//command id
                packet.putInt(0);								//payload size == 0.(request has no payload.)
                packet.flip();
                // array() returns the whole 12-byte backing array, so the position and limit left
                // by flip and clear do not change what is sent.
                packet.clear();
                byte[] sendData = packet.array();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), BROADCAST_PORT);
                socket.send(sendPacket);
            }catch(Exception e){
                e.printStackTrace();
            }
        }


        /**
         * 获得广播地址
         */
        private InetAddress getBroadcastAddress() throws IOException {
            // Returns null when no DHCP info is available.
            DhcpInfo dhcp = _Wifi.getDhcpInfo();
            if (dhcp == null) {
                LogManager.ErrorLog(getClass() , "Could not get dhcp info");
                return null;
            }
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            // The int's low byte becomes the first octet.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        }
    }

    /**
     * Blocks on the shared socket, checks each datagram's header and dispatches on the command id.
     * It also owns the echo counter that links port replies back to devices.
     */
    class RecvThread extends Thread{
        private boolean _bPause = false;
        /**
         * 存放某个设备提供的游戏列表信息
         */
        private String _sLobbyInfo = "";
        /**
         * Last echo number handed out; only this thread increments it.
         */
        private int _iEcho = 1000;

        public void pause() {
            _bPause = true;
        }

        public void cont() {
            _bPause = false;
        }

        @Override
        public void run() {

            // Checked once before the loop; without a socket the thread ends.
            if (_Socket == null) {
                LogManager.ErrorLog(getClass() , "RecvThread::run _Socket == null --> break");
                return;
            }

            while (true) {
                try{
                    // A datagram longer than 1024 bytes is truncated to fit, so its payload-size
                    // check in the handlers fails.
                    byte[] buf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    _Socket.receive(packet);
                    // While paused, packets are received and dropped.
                    if (_bPause)
                        continue;

                    byte[] packData = packet.getData();
                    // Copies exactly the received length, so data.length matches the datagram
                    // rather than the buffer.
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(packData, 0, data, 0, data.length);

                    if(data.length < HEADER_LENGTH){
                        data = null;
                        LogManager.FrameworkLog(getClass() , "<WARNING> Invalid packet.");
                    }

                    //协议ID，转换为int类型
                    int iProtocolID = Broadcast.byteArrayToInt(data,0, 4 , false);

                    //判断协议ID是否为游戏区的ID
                    if(iProtocolID != BROADCAST_PROTOCOL_ID)
                    {
                        data = null;
                        LogManager.FrameworkLog(getClass() , "<WARNING> Invalid packet.(2)");
                    }
                    //命令ID， 转换为int类型
                    int iCommand = Broadcast.byteArrayToInt(data , 4 ,4, false);

                    // Any other command id is ignored.
                    if(iCommand == PB_LOBBY_INFO)
                    {
                        //处理一个设备发出广播的LobbyInfo信息
                        handleLobbyInfo(data);
                    }
                    else if(iCommand == PB_REPLY_LOBBY_CONNECTION_INFO)
                    {
                        //查找对应端口列表
                        handleReplyLobbyPort(data);
                    }
                    else if(iCommand == PB_LOBBY_CLOSE)
                    {
                        handleLobbyClose(data);
                    }
                }catch(Exception e){
                    // An exception from one packet is printed and the loop keeps receiving.
                    e.printStackTrace();
                }
            }
        }



        /**
         * 处理收到LobbyInfo信息的响应
         */
        private void handleLobbyInfo(byte[] data){

            if(data == null)
                return;
            String sLobbyInfo = "";
            //PayloadSize
            int iSize = Broadcast.byteArrayToInt(data,8,4,false);
            // The payload size must be positive and must fit in what was received. With 40 bytes
            // received, any size up to 28 passes.
            if(iSize <= 0){
                LogManager.ErrorLog(getClass() , "RecvThread::handleLobbyInfo iSize <= 0 --> return");
                return;
            }
            if(data.length - HEADER_LENGTH < iSize)
            {
                LogManager.ErrorLog(getClass() , "RecvThread::handleLobbyInfo data.length - HEADER_LENGTH < iSize --> return");
                return;
            }

            byte[] brInfo = new byte[iSize];
            System.arraycopy(data, HEADER_LENGTH, brInfo, 0, iSize);

            // The payload is XOR-encoded; this decodes it in place before reading it as UTF-8.
            xorByteArray(brInfo);
            try {
                sLobbyInfo = new String(brInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder detail = new StringBuilder();
            detail.append("[S_Lobby_Info]\n");
            detail.append("{\n");
            detail.append(String.format("LobbyInfo=%s\n",sLobbyInfo));
            detail.append("}\n");

            //查看是否在数组中已有，如果有的话更新时间戳，没有的话添加到数组最后
            _sLobbyInfo = sLobbyInfo;
            // Returns the existing device's echo or a new one. The port query below is sent again
            // on every LobbyInfo, even for known devices.
            int iEcho = addGameZoneDevice(_sLobbyInfo);
            //请求游戏区可获得的连接port信息
            sendQueryLobbyPort(iEcho , _sLobbyInfo);
        }

        /**
         * The payload is the lobby id as plain UTF-8, without XOR decoding, and it is matched
         * against each device's ServerID.
         */
        private void handleLobbyClose(byte[] data){
            if(data == null)
                return;
            //PayloadSize
            int iSize = Broadcast.byteArrayToInt(data,8,4,false);
            if(iSize <= 0){
                LogManager.ErrorLog(getClass() , "RecvThread::handleLobbyClose iSize <= 0 --> return");
                return;
            }
            if(data.length - HEADER_LENGTH < iSize)
            {
                LogManager.ErrorLog(getClass() , "RecvThread::handleLobbyClose data.length - HEADER_LENGTH < iSize --> return");
                return;
            }
            byte[] brInfo = new byte[iSize];
            System.arraycopy(data, HEADER_LENGTH, brInfo, 0, iSize);
            String sLobbyID = "";
            try {
                sLobbyID = new String(brInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder detail = new StringBuilder();
            detail.append("[S_Lobby_Close]\n");
            detail.append("{\n");
            detail.append(String.format("LobbyID=%s\n",sLobbyID));
            detail.append("}\n");

            //从数组中删除
            removeGameZoneDevice(sLobbyID);
            //刷新屏幕中的显示
            if (_handler != null) {
                // Sent even when no device matched.
                _handler.sendEmptyMessage(REFRESH_GAMEZONE_DEVICE);
            }
        }

        /**
         * 添加一个游戏区设备到数组
         * @return 该设备的Echo
         */
        private int addGameZoneDevice(String sLobbyInfo){
            // Matches on the whole LobbyInfo text, ignoring case. If a device's info text changes,
            // it is added as a new entry and the old entry expires after TIME_OUT_DEVICE.
            synchronized (alGameZoneDevice) {
                //如果已找到，则只需要更新TimeStamp
                for(int i = 0 ; i < alGameZoneDevice.size() ; ++i){
                    GameZoneDevice clsGameZoneDevice = alGameZoneDevice.get(i);
                    if(clsGameZoneDevice == null)
                        continue;
                    if(clsGameZoneDevice.LobbyInfo.equalsIgnoreCase(sLobbyInfo)){
                        // This refresh is what keeps a known device from being expired by the
                        // broadcast thread.
                        clsGameZoneDevice.setTimeStamp(System.currentTimeMillis());
                        return clsGameZoneDevice.Echo;
                    }
                }
                //添加到数组
                _iEcho++;
                // The echo is incremented before use: from the initial 1000, the first new device
                // gets 1001 and the next gets 1002.
                GameZoneDevice clsGameZoneDevice = new GameZoneDevice(_iEcho , sLobbyInfo);
                alGameZoneDevice.add(clsGameZoneDevice);
                return _iEcho;
            }
        }

        /**
         * 删除一个游戏区设备从数组
         */
        private void removeGameZoneDevice(String sLobbyID){
            if(sLobbyID == null)
                return;
            synchronized (alGameZoneDevice) {
                for(int i = 0 ; i < alGameZoneDevice.size() ; ++i){
                    GameZoneDevice clsGameZoneDevice = alGameZoneDevice.get(i);
                    if(clsGameZoneDevice == null)
                        continue;
                    // A device without a ServerID can never match a close message.
                    if(clsGameZoneDevice.ServerID == null)
                        continue;
                    if(clsGameZoneDevice.ServerID.equalsIgnoreCase(sLobbyID)){
                        // Only the first matching entry is removed.
                        alGameZoneDevice.remove(i);
                        return;
                    }
                }
            }
            // Reached only when nothing matched; the caller still sends a refresh.
            LogManager.ErrorLog(getClass() , "RecvThread::removeGameZoneDevice, LobbyID:" + sLobbyID + " not found.");
        }

        /**
         * 查找端口列表
         */
        private void handleReplyLobbyPort(byte[] data){
            if(data == null)
                return;

            //PayloadSize
            int iSize = Broadcast.byteArrayToInt(data,8,4,false);
            // At least 4 payload bytes are needed for the echo int at offset 12.
            if(iSize < 4){
                LogManager.ErrorLog(getClass() , "RecvThread::handleReplyLobbyPort iSize < 4 --> return");
                return;
            }
            if(data.length - HEADER_LENGTH < iSize)
            {
                LogManager.ErrorLog(getClass() , "RecvThread::handleReplyLobbyPort data.length - HEADER_LENGTH < iSize --> return");
                return;
            }

            // The echo this device copied from our query, read little-endian; it identifies which
            // list entry the reply is for.
            int iEcho = Broadcast.byteArrayToInt(data,HEADER_LENGTH,4,false);

            // A payload of exactly 4 bytes holds only the echo, meaning the device reported no
            // ports, so nothing changes.
            if(iSize == 4)//没有找到端口信息
                return;

            int iInfoLength = iSize - 4;
            byte[] brInfo = new byte[iInfoLength];
            // The port text starts at offset 16, after the 12-byte header and the 4-byte echo. For
            // example, a payload size of 20 gives 16 bytes of XOR-encoded text.
            System.arraycopy(data, 16, brInfo, 0, iInfoLength);
            String sPortInfo = "";

            xorByteArray(brInfo);

            try {
                sPortInfo = new String(brInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder detail = new StringBuilder();
            detail.append("[S_Reply_Lobby_Connection_Info]\n");
            detail.append("{\n");
            detail.append(String.format("sPortInfo=%s\n",sPortInfo));
            detail.append("}\n");

            int iUpdate = setPortOfGameZoneDevice(iEcho , sPortInfo);
            // Refreshes only when the ports actually changed; a result of 1 (unchanged) or a
            // negative result sends nothing.
            if(iUpdate == 0){//有更新则提示界面刷新
                if (_handler != null) {
                    _handler.sendEmptyMessage(REFRESH_GAMEZONE_DEVICE);
                }
            }
        }

        /**
         * 设置某个游戏区设备的端口列表
         * @return 0为已更新，1为无变化，负数为失败
         */
        private int setPortOfGameZoneDevice(int iEcho , String sPortInfo){
            if(sPortInfo == null)
                return -1;
            if(sPortInfo.length() <= 0)
                return -2;

            synchronized (alGameZoneDevice) {
                for(int i = 0 ; i < alGameZoneDevice.size() ; ++i){
                    GameZoneDevice clsGameZoneDevice = alGameZoneDevice.get(i);
                    if(clsGameZoneDevice == null)
                        continue;

                    // addGameZoneDevice only ever increments the echo, so each echo belongs to one
                    // device and the first match is the right one.
                    if(clsGameZoneDevice.Echo == iEcho){
                        //如果端口信息没有做变化，则不更新
                        if(clsGameZoneDevice.Ports.equalsIgnoreCase(sPortInfo))
                            return 1;
                        // Because the comparison above ignores case, a change only in letter case
                        // is not stored.
                        clsGameZoneDevice.setPorts(sPortInfo);
                        return 0;
                    }
                }
            }
            LogManager.ErrorLog(getClass() , "Boradcast::setPortOfGameZoneDevice , not find device");
            return -3;
        }

        /**
         * 发送请求游戏区可以获得的端口
         */
        private void sendQueryLobbyPort(int iEcho , String sLobbyInfo){
            // A null or empty LobbyInfo sends no query.
            if(sLobbyInfo == null || sLobbyInfo.length() <= 0){
                return;
            }

            //分析游戏区的IP地址
            String sIPTag = "IP:";
            String sIPSeparator = ",";//可能有多个IP地址
            String[] saCell = sLobbyInfo.split("\t" , -1);
            //sIP存放IP地址，多个以逗号分隔
            String sIP = "";
            for (int i = 0; i < saCell.length; ++i) {
                if(saCell[i].startsWith(sIPTag))
                {
                    sIP = saCell[i].substring(sIPTag.length());
                    break;
                }
            }

            // No IP field, or an empty one, means no query is sent.
            if(sIP.length() <= 0){
                LogManager.ErrorLog(getClass() , "Broadcase::sendQueryLobbyPort , sIP.length() <= 0");
                return;
            }

            //分析IP地址
            saCell = sIP.split(sIPSeparator , -1);

            // Each address gets its own unicast query carrying the same echo.
            for (int i = 0; i < saCell.length ; ++i){
                doSendQueryLobbyPort(iEcho , saCell[i]);
            }
        }

        private void doSendQueryLobbyPort(int iEcho , String sIP){

            InetAddress addr = null;
            try{
                // A literal address is parsed directly, but a hostname triggers a name lookup on
                // this receive thread. A failure skips only this address.
                addr = InetAddress.getByName(sIP);
            }catch(Exception e){
                e.printStackTrace();
                return;
            }

            DatagramSocket theSocket = null;
            try {
                theSocket = new DatagramSocket();
            } catch (SocketException e1) {
                e1.printStackTrace();
                return;
            }

            // 16 bytes: the 12-byte header with a payload size of 4, then the echo the device must
            // return in its reply.
            ByteBuffer packet  = ByteBuffer.allocate(HEADER_LENGTH + 4);
            packet.order(ByteOrder.nativeOrder());
            packet.putInt(BROADCAST_PROTOCOL_ID);			    //protocol id
            packet.putInt(PB_QUERY_LOBBY_CONNECTION_INFO);//command id
            packet.putInt(4);								            //payload size == 4.(echo)
            packet.putInt(iEcho);

            packet.flip();
            packet.clear();
            byte[] data = packet.array();
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, addr, BROADCAST_PORT);

            try {
                // Turns broadcast off under the same lock the broadcast thread holds when turning
                // it on, and sends from the shared socket so the reply reaches this thread.
                synchronized (Broadcast.this) {
                    _Socket.setBroadcast(false);
                    _Socket.send(sendPacket);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            theSocket.close();
        }
    }

    /**
     * Reads up to 4 bytes starting at iStartPosition; sizes above 4 are capped and missing high
     * bytes stay zero. When bBigEndian is false, bytes 01 02 00 00 give 0x0201 = 513; when true
     * they give 0x01020000. A range past the array end throws ArrayIndexOutOfBoundsException, and
     * a null array throws NullPointerException.
     */
    public static int byteArrayToInt(byte[] byteArray ,int iStartPosition , int iByteSize , boolean bBigEndian){
        byte[] byteTemp = new byte[4];
        int iDealCount = iByteSize>4?4:iByteSize;
        for(int i = 0 ; i < iDealCount ; ++i){
            byteTemp[i] = byteArray[i+iStartPosition];
        }

        int iValue = 0;
        for(int i = 0 ; i < 4 ; ++i){
            int shift = (bBigEndian?4-i-1:i) * 8;
            iValue |= ((byteTemp[i] & 0xFF) << shift);
        }

        return iValue;
    }

    /**
     * XORs every byte in place with a fixed constant, so applying it twice restores the input and
     * the same call both encodes and decodes. A null array is ignored.
     */
    public static void xorByteArray(byte[] byteArray){
        if(byteArray == null)
            return;

        for(int i = 0 ; i < byteArray.length ; ++i){
            byteArray[i] ^= 0x4E;
        }
    }
}
