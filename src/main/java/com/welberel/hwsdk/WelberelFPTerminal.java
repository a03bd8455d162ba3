package com.welberel.hwsdk;

import com.welberel.hwsdk.nks.EventRecord;

import java.awt.EventQueue;
import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WelberelFPTerminal
{
    public static final int TEMPORARY = HwLibrary.TEMPORARY;
    public static final int PERMANENT = HwLibrary.PERMANENT;

    @Deprecated
    public static final int STATUS_System = HwLibrary.Status.SYSTEM;
    @Deprecated
    public static final int STATUS_Display = HwLibrary.Status.DISPLAY;
    @Deprecated
    public static final int STATUS_Capture = HwLibrary.Status.CAPTURE;
    
    // Default option flags given to edit area
    private static final int EDIT_DEFAULT_FLAGS = HwLibrary.Config.EditFlagsF.AUTO_TRANSMIT | HwLibrary.Config.EditFlagsF.INVISIBLE_WHEN_EMPTY;

    /**
     * The native library is loaded once, when the class is first used and before any native method
     * can run. The shared pool reuses idle threads across all terminals.
     */
    static
    {
        HwLibrary.load();
        executor = Executors.newCachedThreadPool();
    }
    
    private static ExecutorService executor;
    private long nativeData = 0;
    private boolean active = false;
    private String serialNumber = "";
    private boolean imageEventActive = false;
    private String ipAddress = "";
    private CardFormat cardFormat = CardFormat.Hexadecimal;
    private FileTransfer theFileTransfer = null;
    private SensorMonitor theSensorMonitor = new SensorMonitor();
    private Vector<TerminalListener> listenerList = new Vector<>();
    int itemIndex = -1;
    private boolean monitorHeartbeat;
    private int heartbeatInterval;    
    private int heartbeatTimeout;
    private Timer tmrHeartbeatMiss;
    private Date dthLastHeartbeat;
    /**
     * True by default, so events are delivered through the worker queue unless switched to the AWT
     * thread.
     */
    private boolean threadEvent = true;
    private Vector<TerminalEvent> eventQueue;
    private String passPhrase;
    
    public void addTerminalListener(TerminalListener listener)
    {
        listenerList.add(listener);
    }
    
    public void removeTerminalListener(TerminalListener listener)
    {
        listenerList.remove(listener);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Native resources are released here even if setActive(false) was never called.
        super.finalize();
        
        destroy();
    }

    private native void destroy();
    
    /**
     * Serial number of terminal (ie., FP533082).
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * Serial number of terminal (ie., FP533082). Only set before activation.
     */
    public void setSerialNumber(String serialNumber)
    {
        // The native side is updated first, so the field changes only if the native call returns
        // normally. No active check is made here.
        setSerialNumberN(serialNumber);
        this.serialNumber = serialNumber;
    }
    
    public SerialNumber getSerialNumberStruct()
    {
        return SerialNumber.parse(serialNumber);        
    }
    
    public void setSerialNumber(SerialNumber serialNumber)
    {
        setSerialNumber(serialNumber.toString());        
    }

    /**
     * IP address of the terminal (ie., 192.168.0.32).
     */
    public String getIPAddress()
    {
        return ipAddress;
    }

    /**
     * IP address of the terminal (ie., 192.168.0.32).
     */
    public void setIPAddress(String ipAddress)
    {
        // While active, only the current address is accepted. Setting the same address again is
        // allowed and is re-sent to the native layer.
        if (active && !this.ipAddress.equals(ipAddress))
        {
            throw new WelberelHwException("Cannot change IPAddress when active");
        }
        
        setIPAddressN(ipAddress);
        this.ipAddress = ipAddress;
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    /**
     * Activation needs a serial number. The serial number and IP address are pushed to the native
     * layer again right before it starts, so values set while inactive take effect. Deactivation
     * releases native resources and stops the heartbeat timer.
     */
    public void setActive(boolean newActive)
    {
        if (newActive != active)
        {
            if (newActive && (serialNumber == null ||
                              serialNumber.isEmpty()))
            {
                throw new WelberelHwException("Missing serial number.");
            }
            
            active = newActive;
            
            if (newActive)
            {
                setSerialNumberN(serialNumber);
                setIPAddressN(ipAddress);
                
                setActiveN(true);

                if (monitorHeartbeat)
                {
                    configureHeartbeat();
                }
            }
            else
            {
                setActiveN(false);
                
                // Native data is released only when it exists, so deactivating twice does not
                // release it twice.
                if (nativeData != 0)
                {
                    destroy();
                }
                
                if (tmrHeartbeatMiss != null)
                {
                    tmrHeartbeatMiss.cancel();
                }
                tmrHeartbeatMiss = null;
            }
        }
    }
    private native void setActiveN(boolean active);
    
    /**
     * Returns a pointer to the NKS structure that represents this terminal on the 
     * native layers.
     *
     * @return A pointer to the NKS structure that represents this terminal on the 
     * native layers.
     */            
    public native long getHandle();
    
    public String getPassPhrase()
    {
        return passPhrase;
    }
    
    /**
     * Set communication pass phrase.
     */
    public void setPassPhrase(String newPassPhrase)
    {
        passPhrase = newPassPhrase;
    }
              
    /**
     * Change communication pass phrase.
     */
    public void changePassPhrase(String newPassPhrase)
    {
        // The terminal is told first. The stored phrase changes only if the native call returns
        // normally, while setPassPhrase stores it locally without contacting the terminal.
        changePassPhraseN(newPassPhrase);
        passPhrase = newPassPhrase;
    }
    private native void changePassPhraseN(String newPassPhrase);

    
    /**
     * Configures the terminal/fingerprint-agent communication network parameters.    
     * @param serverIP Server's IP address. 
     * @param gatewayIP Gateway IP address.
     * @param gatewayMAC Gateway MAC address.
     */
    public void configureServer(String serverIP, String gatewayIP, String gatewayMAC)
    {
        configureServer(serverIP, gatewayIP, gatewayMAC, 0);
    }

    /**
     * Configures the terminal/fingerprint-agent communication network parameters.  
     * @param serverIP Server's IP address. 
     * @param gatewayIP Gateway IP address.
     * @param gatewayMAC Gateway MAC address.
     * @param flags Options flags.
     */
    public native void configureServer(String serverIP, String gatewayIP, String gatewayMAC, int flags);
    
    /**
     * Automatically configures the terminal/fingerprint-agent communication network parameters.     
     */    
    public void autoConfigureServer()
    {
        autoConfigureServer(0);
    }

    /**
     * Automatically configures the terminal/fingerprint-agent communication network parameters.     
     * @param flags Options flags.
     */
    public native void autoConfigureServer(int flags);
    
    /**
     * Changes the IP address of the terminal.
     * 
     * @param newIP New IP address.
     */
    public native void configureIPAddress(String newIP);

    /**
     * Changes the network configuration of the terminal (incl. IP address, etc.).
     * 
     * @param newIP New IP address.
     */
    public void configureNetwork(String newIP)
    {
        configureNetwork(newIP, "", "");
    }

    /**
     * Changes the network configuration of the terminal (incl. IP address, etc.).
     * 
     * @param newIP          New IP address.
     * @param newNetworkMask New network mask.
     */
    public void configureNetwork(String newIP, String newNetworkMask)
    {
        configureNetwork(newIP, newNetworkMask, "");
    }

    /**
     * Changes the network configuration of the terminal (incl. IP address, etc.).
     * 
     * @param newIP          New IP address.
     * @param newNetworkMask New network mask.
     * @param gatewayIP      New gateway IP address.
     */
    public native void configureNetwork(String newIP, String newNetworkMask, String gatewayIP);
    
    public native String getNetworkMask();
    
    public native String getGatewayIP();
    
    public native String getServerIP();
    
    public native String getServerMAC();
    
    public native boolean getImagePingEnabled();
    
    public native void setImagePingEnabled(boolean enabled);
    
    public native String getVersion();
    
    public native String queryVersion();
    
    public native String querySerialNumber();
    
    public SerialNumber querySerialNumberObject()
    {
        return SerialNumber.parse(querySerialNumber());
    }
    
    public native HardwareType getHardwareType();
    
    public native DisplayType getDisplayType();
    
    /**
     * Display a message on the LCD.
     */
    public native void showMessage(int line, int column, int duration, String message);
    
    public native void clearMessages();
    
    public native Date getClock();
    
    public native void setClock(Date clock);
    
    /**
     * Shows an edit control on the LCD for keyboard input.
     */    
    public void setEditArea(int line, int column, int size)
    {
    	// The reserved values are zero and the default text is empty. Edit-area options come from
    	// EDIT_DEFAULT_FLAGS.
    	setEditArea(line, column, size, 0, 0, 0, EDIT_DEFAULT_FLAGS, "");
    }
    
    /**
     * Shows an edit control on the LCD for keyboard input.
     */    
    public void setEditArea(int line, int column, int size, int flags)
    {
    	setEditArea(line, column, size, 0, 0, 0, flags, "");
    }

    /**
     * Shows an edit control on the LCD for keyboard input.
     */    
    public native void setEditArea(int line, int column, int size, int reserved1, int reserved2, int reserved3, int flags, String defaultValue);
    
    /**
     * Controls a device connected to the terminal.
     * 
     * @param deviceIndex The index of the device.
     * @param on Value indicating whether the device is enabled or disabled.
     * @param pulseTime Pulse time.
     * @param shortPulses The number of short pulses to generate.
     * @param shortPulseTime Short pulse time.
     */
    public native void controlDevice(int deviceIndex, boolean on, int pulseTime, int shortPulses, int shortPulseTime);

    /**
     * Turns a device on or off.
     * 
     * @param deviceIndex Device index (starts from '0').
     * @param on          Is it on or off?
     */
    public void setDeviceOn(int deviceIndex, boolean on)
    {
        // Zero pulse parameters switch the device to a steady on or off state through
        // controlDevice.
        controlDevice(deviceIndex, on, 0, 0, 0);
    }

    /**
     * Checks whether a device is on or off.
     * 
     * @param deviceIndex Device index (starts from '0').
     * @return On or Off.
     */
    public boolean isDeviceOn(int deviceIndex)
    {
        int[] status;
        // The device bitmask in status[1] is checked for bits 0..15 only. For example, device 3
        // tests mask 0x8. Indexes outside that range return false without querying.
        if ((deviceIndex < 0) || (deviceIndex >= 16))
        {
            return false;
        }
        
        status = getSensors();
        if ((status[1] & (1 << deviceIndex)) != 0)
        {
            return true;
        }
        return false;
    }
    
    public native int getStatus(int statusType, int deviceIndex);

    /**
     * Returns bitmasks with the status of the digital sensors (index 0) and devices (index 1).
     */
    public native int[] getSensors();

    /**
     * Returns the state of a sensor connected to the terminal.
     * 
     * @param sensorIndex The index of the sensor.
     */
    public boolean isSensorOn(int sensorIndex)
    {
        // The short-circuit means getHardwareType is queried only while active. ControlID hardware
        // is asked per sensor; other hardware is read from the sensor bitmask.
        if (active && (getHardwareType() == HardwareType.ControlID))
        {
            return isSensorOnN(sensorIndex);
        }
        else
        {           
            int[] status;
            // The sensor bitmask in status[0] has 32 bits. Indexes outside 0..31 return false
            // without querying the terminal.
            if ((sensorIndex < 0) || (sensorIndex >= 32))
            {
                return false;
            }
            
            status = getSensors();
            if ((status[0] & (1 << sensorIndex)) != 0)
            {
                return true;
            }
            return false;
        }

    }
    private native boolean isSensorOnN(int sensorIndex);
    
    /**
     * Returns a turnstile report struct.
     * 
     * @param turnstileIndex Turnstile index, if hardware has multiple turnstiles.
     * @return A turnstile report struct.
     */
    public native TurnstileReport getTurnstileReport(int turnstileIndex);
    
    public native int[] getConfiguration(int group);
    
    public native int getConfigurationValue(int group);
    
    /**
     * Sets a configuration value.
     * 
     * @param group The configuration group number.
     * @param value The configuration group value.
     */
    public void setConfigurationValue(int group, int value)
    {
        setConfigurationValue(group, value, 0);
    } // setConfigurationValue
    
    public void setConfigurationValue(int group, int value, int flags)
    {
        setConfigurationValue_n(group, value, flags);
        // The two sensor-monitor groups are also mirrored into the SensorMonitor cache, cut to the
        // low 16 bits. Both masks are then pushed, with the other mask kept as cached.
        if (group == HwLibrary.Config.MONITOR_SENSOR_UP)
            {theSensorMonitor.maskUp = (short)value; sm_updateMasks((short)value, theSensorMonitor.maskDown);}
        else if (group == HwLibrary.Config.MONITOR_SENSOR_DOWN) 
            {theSensorMonitor.maskDown = (short)value; sm_updateMasks(theSensorMonitor.maskUp, (short)value);}
    } // setConfigurationValue  
	
    private native void setConfigurationValue_n(int group, int value, int flags);
    
    public String getOption(HwLibrary.Option option, ValueType valueType)
    {
        return getOption(option.name(), valueType);
    }
    
    public native String getOption(String option, ValueType valueType);
    
    public SetOptionResult setOption(HwLibrary.Option option, String value, boolean permanent)
    {
        return setOption(option.name(), value, permanent);
    }
    
    public SetOptionResult setSlaveOption(int slaveIndex, String option, String value, boolean permanent)
    {
        // The slave option name is built as "Slave<index>_<option>". For example, slave 2 and
        // option "X" give "Slave2_X".
        String name = String.format("Slave%d_%s", slaveIndex, option);
        return setOption(name, value, permanent);
    }
    
    public SetOptionResult setSlaveOption(int slaveIndex, HwLibrary.Option option, String value, boolean permanent)
    {
        return setSlaveOption(slaveIndex, option.name(), value, permanent);
    }
    
    public native SetOptionResult setOption(String option, String value, boolean permanent);
    
    /*
     * Specifies whether events are delivered on a worker thread (true, the
     * default) or on the AWT event dispatch thread (false).
     */
    public boolean isThreadEvent()
    {
        return threadEvent;
    }

    public void setThreadEvent(boolean value)
    {
        threadEvent = value;
    }

    /**
     * Gets a value indicating whether the image event is active.
     * 
     * @return Is the image event active?
     */
    public boolean isImageEventActive()
    {
        return imageEventActive;
    }

    /**
     * Sets a value indicating whether the image event is active. The image event
     * transfers the fingerprint image to the computer.
     * 
     * @param imageEventActive
     *            Is the image event active?
     */
    public void setImageEventActive(boolean imageEventActive)
    {
        // The native side is updated first, so the flag does not change if the native call fails.
        setImageEventActiveN(imageEventActive);
        this.imageEventActive = imageEventActive;
    }
    private native void setImageEventActiveN(boolean imageEventActive);

    private native void setIPAddressN(String ipAddress);

    private native void setSerialNumberN(String serialNumber);
    
    private void fireEvent_old(TerminalEvent event) 
    {
        for (TerminalListener listener : listenerList) 
        {
            try 
            {
                if (threadEvent) 
                {
                    deliverEvent(event, listener);
                } 
                else 
                {
                    EventQueue.invokeLater(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            deliverEvent(event, listener);
                        }
                    });
                }
            } 
            catch (Throwable t) 
            {
                
            }
        }
    }
    
    /**
     * Synchronized with getFirstEvent and popFirstEvent, so checking for an empty queue and adding
     * to it happen as one step against the draining thread.
     */
    private synchronized void postEvent(TerminalEvent event) 
    {
        if (!threadEvent) 
        {
            // Off the worker path, each event goes straight to the AWT dispatch thread, which runs
            // invokeLater tasks in the order they were posted.
            EventQueue.invokeLater( () -> {fireEvent(event);} );
        } 
        else 
        {
            if (eventQueue == null) 
            {
                eventQueue = new Vector<>();
            }
            
            // A drain loop is scheduled only on the empty-to-non-empty transition. On a non-empty
            // queue a loop is already running and will reach this event.
            boolean wasEmpty = eventQueue.isEmpty();
            eventQueue.addElement(event);
            if (wasEmpty) 
            {
                executor.execute(this::dispatchEvents);
            }
        }
    } // postEvent
    
    /**
     * Unlike postEvent, this does not queue. With threadEvent set, listeners run synchronously on
     * the calling thread; for a heartbeat timeout that is the timer's thread. Otherwise they run
     * on the AWT dispatch thread, directly if already on it.
     */
    private void callEvent(TerminalEvent event)
    {
        if (threadEvent || EventQueue.isDispatchThread())
        {
            fireEvent(event); 
        }
        else
        {
            EventQueue.invokeLater( () -> {fireEvent(event);} );
        }
    }

    /**
     * Only one drain loop runs per terminal. The head event stays in the queue while its listeners
     * run, so postEvent sees a non-empty queue and does not start a second loop. Events then go
     * out one at a time in arrival order.
     */
    private void dispatchEvents() 
    {
        do 
        {
            TerminalEvent e = getFirstEvent();
            try
            {
                fireEvent(e);
            }
            catch (Throwable t)
            {
                // If a listener throws, the failed event is dropped. If more events are waiting, a
                // fresh drain loop is started before the throwable is rethrown, so the rest of the
                // queue is still delivered.
                if (popFirstEvent())
                {
                    executor.execute(this::dispatchEvents);
                }
                throw t;
            }
        } while (popFirstEvent());
    } // dispatchEvents

    /**
     * Precondition: the queue is non-empty. Only dispatchEvents calls this, after postEvent has
     * added at least one event.
     */
    private synchronized TerminalEvent getFirstEvent() 
    {
        return eventQueue.elementAt(0);
    } // getFirstEvent
    
    private synchronized boolean popFirstEvent() 
    {
        eventQueue.removeElementAt(0);
        return !eventQueue.isEmpty();
    } // popFirstEvent
    
    TerminalEvent createEvent()
    {
        return new TerminalEvent(this);
    }

    private void fireEvent(TerminalEvent event)
    {
        try
        {
            switch (event.eventType)
            {
                case TerminalEvent.KEYBOARD_ENTERED:
                    callListeners( (l) -> l.keyboardEntered(event) );
                    break;

                case TerminalEvent.IBUTTON_ENTERED:
                    callListeners( (l) -> l.iButtonEntered(event) );
                    break;

                case TerminalEvent.CARD_ENTERED:
                    callListeners( (l) -> l.cardEntered(event) );
                    break;

                case TerminalEvent.IMAGE_ARRIVED:
                    callListeners( (l) -> l.imageArrived(event) );
                    break;

                case TerminalEvent.SENSOR_CHANGED:
                    callListeners( (l) -> l.sensorChanged(event) );
                    break;

                case TerminalEvent.HEARTBEAT_TIMEOUT:
                    callListeners( (l) -> l.heartbeatTimeout(event) );
                    break;

                case TerminalEvent.TURNSTILE_ACTION:
                    callListeners( (l) -> l.turnstileAction(event) );
                    break;

                case TerminalEvent.TEMPLATE_ARRIVED:
                    callListeners( (l) -> l.templateArrived(event) );
                    break;

                case TerminalEvent.TRANSFERRING:
                    callListeners( (l) -> l.transferring(event) );
                    break;

                case TerminalEvent.OFFLINE_RECORD:
                    // Offline records reach only listeners that also implement TerminalListener2.
                    // Plain TerminalListener instances never receive them.
                    for (TerminalListener tl : listenerList)
                    {
                        if (tl instanceof TerminalListener2)
                        {
                             tl.offlineEventArrived(event);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        finally
        {
            // This runs even when a listener throws, so a native caller waiting on the result
            // still gets a code back. That code is whatever a listener set before the failure, or
            // the event's initial value.
            if (event.waitingResult)
            {
                setResultCode(event.resultCode);
            }
        }
    } // fireEvent
    
    private native void setResultCode(int resultCode);
       
    private void callListeners(ListenerCaller lc)
    {
        // Listeners are called in registration order. An exception from one stops the rest for
        // this event and propagates to the caller.
        for (TerminalListener listener : listenerList)
        {
            lc.run(listener);
        }
    }

    private void deliverEvent(TerminalEvent event, TerminalListener listener)
    {
        switch (event.eventType)
        {
            case TerminalEvent.KEYBOARD_ENTERED:
                listener.keyboardEntered(event);
                break;

            case TerminalEvent.IBUTTON_ENTERED:
                listener.iButtonEntered(event);
                break;

            case TerminalEvent.CARD_ENTERED:
                listener.cardEntered(event);
                break;

            case TerminalEvent.IMAGE_ARRIVED:
                listener.imageArrived(event);
                break;

            case TerminalEvent.SENSOR_CHANGED:
                listener.sensorChanged(event);
                break;

            case TerminalEvent.HEARTBEAT_TIMEOUT:
                listener.heartbeatTimeout(event);
                break;

            case TerminalEvent.TURNSTILE_ACTION:
                listener.turnstileAction(event);
                break;

            case TerminalEvent.TEMPLATE_ARRIVED:
                listener.templateArrived(event);
                break;

            case TerminalEvent.TRANSFERRING:
                listener.transferring(event);
                break;

            case TerminalEvent.OFFLINE_RECORD:
                if (listener instanceof TerminalListener2)
                {
                     listener.offlineEventArrived(event);
                }
                break;
                
            default:
                break;
        }
    } // deliverEvent

    public int getItemIndex()
    {
        return itemIndex;
    }

    /**
     * Starts monitoring the heartbeat events to identify miss connections.
     */
    public boolean isMonitorHeartbeat()
    {
        return monitorHeartbeat;
    }

    /**
     * Starts monitoring the heartbeat events to identify miss connections.
     */
    public void setMonitorHeartbeat(boolean value)
    {
        if (value != monitorHeartbeat)
        {
            monitorHeartbeat = value;
            if (value)
            {
                if (active)
                {
                    configureHeartbeat();                    
                }
            }
            else
            {
                if (tmrHeartbeatMiss != null)
                {
                    tmrHeartbeatMiss.cancel();
                }
                tmrHeartbeatMiss = null;
            }
        }
    } // setMonitorHeartbeat

    /**
     * The getters store into the fields as a side effect. If the terminal cannot be read, an
     * interval of 100 (10 s) and a timeout of 500 (50 s) are used.
     */
    private void configureHeartbeat()
    {
        try 
        {
            getHeartbeatInterval();
        } 
        catch (Exception e1) 
        {
            heartbeatInterval = 100;
        }
        
        try 
        {
            getHeartbeatTimeout();
        } 
        catch (Exception e2)
        {
            heartbeatTimeout = 500;
        }

        // The countdown starts from configuration time, so a terminal that never sends a heartbeat
        // still times out.
        dthLastHeartbeat = new Date();
        adjustHeartbeatTimer();
    } // configureHeartbeat
    
    /**
     * Intervalo de tempo em que o leitor envia o evento de Heartbeat para o
     * sistema, indicando que está online. O intervalo é medido em décimos de
     * segundo.
     */
    public int getHeartbeatInterval()
    {
        // Refreshes the cached field from the terminal on every call. configureHeartbeat relies on
        // this side effect.
        heartbeatInterval = getHeartbeatIntervalN();
        return heartbeatInterval;
    }

    /**
     * Tempo em décimos de segundo para considerar timeout no MonitorHeartbeat.
     */
    private int getHeartbeatTimeout()
    {
        heartbeatTimeout = getHeartbeatTimeoutN();
        return heartbeatTimeout;
    } // getHeartbeatTimeout

    /**
     * Intervalo de tempo em que o leitor envia o evento de Heartbeat para o
     * sistema, indicando que está online.O intervalo é medido em décimos de
     * segundo.
     */        
    private void setHeartbeatInterval(int value)
    {
        // The cache is updated before the native call, so it holds the new value even if that call
        // fails.
        heartbeatInterval = value;
        setHeartbeatIntervalN(value);
    } // setHeartbeatInterval

    /**
     * Tempo em décimos de segundo para considerar timeout no MonitorHeartbeat.
     */
    private void setHeartbeatTimeout(int value)
    {
        // The cache is updated before the native call, so it holds the new value even if that call
        // fails.
        heartbeatTimeout = value;
        setHeartbeatTimeoutN(value);
    } // setHeartbeatTimeout
    
    private native int getHeartbeatIntervalN();
    
    private native int getHeartbeatTimeoutN();
    
    private native void setHeartbeatIntervalN(int value);
    
    private native void setHeartbeatTimeoutN(int value);

    /**
     * Gets the card reader's output format.
     */
    public CardFormat getCardFormat()
    {
        return cardFormat;
    }

    /**
     * Sets the card reader's output format.
     */
    public void setCardFormat(CardFormat cardFormat)
    {
        this.cardFormat = cardFormat;
        
        // The format is sent by enum ordinal, so reordering CardFormat constants changes the value
        // the native side receives.
        setCardFormatN(cardFormat.ordinal());
    }
    private native void setCardFormatN(int cardFormat);

    /**
     * Unlocks the turnstile.
     * @param automatic  Value indicating whether the turnstile operates automatically.
     * @param bilateral  Value indicating the direction in which the user has been authorized to go.
     * @param maxTime    Maximum time to allow the user to go through the turnstile before the lock is activated again.
     */
    public native boolean unlockTurnstile(boolean automatic, boolean bilateral, int maxTime);

    /**
     * Gets the terminal's connectivity configuration parameters.
     */
    public native Connectivity getConnectivity();
    
    /**
     * Sets the terminal's connectivity configuration parameters.
     */
    public native void setConnectivity(Connectivity connectivity);
    
    /**
     * Resets the LCD, removing all texts and information previously written.
     */
    public native void resetDisplay();
    
    public native void printTicket(EventRecord e);
    
    public native void printLine(String text);
    
    public native void printRaw(byte[] data);
    
    /**
     * Restarts the terminal.
     */
    public native void restart();
    
    /**
     * Verifies if the restart command is supported by the hardware.
     */
    public native boolean supportsRestart();

    /**
     * Sends a raw audio buffer to be played by the terminal speaker. 
     */
    public native void sendAudioBuffer(byte[] buffer);
	
    /**
     * Gives access to files on the hardware. 
     * Does not apply to all hardware types. 
     */
    public FileTransfer fileTransfer()
    {
        // The hardware type is queried on every call. The single FileTransfer instance is created
        // lazily and reused only for the listed types; all others throw.
        switch (getHardwareType())
        {
            case NKFP5:
            case GAM110:
            case BCGMG:
            case ACUMO:
                if (theFileTransfer == null)
                {
                    theFileTransfer = new FileTransfer();
                }
                return theFileTransfer;
            default:
                throw new WelberelHwException("Hardware type does not support file transfer.");                
        }
    }
    
    /**
     * Represents a file.
     */
    public static class FileInfo
    {
        public String name;
        public long size;
        public Date dateTime;
    }
    
    /**
     * Utility structure to help in file transfer operations. 
     */
    public class FileTransfer
    {
        private FileTransfer()
        {
        }
        
        /** 
         * Returns true if the file transfer service is active. 
         */
        public boolean isActive()
        {
            return ft_isActive();
        }

        public void setActive(boolean value)
        {
            ft_setActive(value);
        }
    
        /**
         * Uses the name of fileNameLocal as the remote file name.
         */
        public void putFile(String fileNameLocal) 
        {
            // Get remote file names
            File f = new File(fileNameLocal);
            // The remote name is the last path element of the local path. For example,
            // "/tmp/a.bin" maps to "a.bin".
            putFile(fileNameLocal, f.getName());
        }
	
        /** 
         * Aborts any file operation currently in process. 
         */
        public void abortFile()
        {
            ft_abortFile();
        }
	    
        public void putFile(String fileNameLocal, String fileNameRemote)
        {
            ft_putFile(fileNameLocal, fileNameRemote);
        } 
    
        public long getFile(String fileNameLocal)
        {
            // Get remote file names
            File f = new File(fileNameLocal);
                        
            // The remote name is taken from the local path's last element, as in putFile.
            return getFile(fileNameLocal, f.getName());
        }
        
        /** 
         * Returns a list of files contained in the terminal's file system. 
         */
        public FileInfo[] list()
        {
            return ft_list();
        }

        public void delete(String fileNameRemote)
        {
            ft_delete(fileNameRemote);
        }
	
        public void rename(String fileNameBefore, String fileNameAfter)
        {
            ft_rename(fileNameBefore, fileNameAfter);
        }
	
        public void updateBase(boolean compress)
        {
            ft_updateBase(compress);
        }
	
        public long getFile(String fileNameLocal, String fileNameRemote)
        {
            return ft_getFile(fileNameLocal, fileNameRemote);
        }

        public void storeLocal(TemplateFormat format)
        {
            ft_storeLocal(format);
        } 
        
        private int getNoLocalPersons()
        {
            return ft_getNoLocalPersons();
        }
        
        public int getNoLocalTemplates()
        {
            return ft_getNoLocalTemplates();
        }
    } // FileTransfer
        
    private native boolean ft_isActive();
    
    private native void ft_setActive(boolean active);
    
    private native void ft_putFile(String fileNameLocal, String fileNameRemote);
    
    private native long ft_getFile(String fileNameLocal, String fileNameRemote);
    
    private native FileInfo[] ft_list();
    
    private native void ft_delete(String fileNameRemote);
    
    private native void ft_rename(String fileNameBefore, String fileNameAfter);
    
    private native void ft_updateBase(boolean compress);
    
    private native void ft_abortFile();
    
    private native void ft_storeLocal(TemplateFormat format);
    
    private native int ft_getNoLocalPersons();
    
    private native int ft_getNoLocalTemplates();

    public SensorMonitor sensorMonitor()
    {
        return theSensorMonitor;
    }

    /**
     * Class that implements sensor monitoring functionality. 
     */
    public class SensorMonitor
    {
        private SensorMonitor()
        {
        } // SensorMonitor

        /**
         * Clears the masks.
         */
        public void clear()
        {
            // Both the cache and the native masks are zeroed, so no sensor edge is monitored
            // afterwards.
            maskUp = 0;
            maskDown = 0;
            WelberelFPTerminal.this.sm_updateMasks((short)0, (short)0);
        } // clear

        /**
         * Get mask up.
         */
        public boolean up(byte sensor)
        {
            // Both cached masks are reloaded from the terminal before testing, so later setters
            // build on the current hardware state.
            maskUp = sm_getMaskUp();
            maskDown = sm_getMaskDown();
            
            if ((maskUp & (1 << sensor)) != 0)
            {
                return true;
            }
            return false;
        } // up
                
        /**
         * Set mask up.
         */    
        public void up(byte sensor, boolean onoff)
        {
            if (onoff)
            {
                // Changes the cached mask only, without reloading from the terminal, then pushes
                // both masks. Call a getter first if the terminal may have changed the masks. The
                // shift is done in int and narrowed to short, so only sensors 0..15 are
                // meaningful.
                maskUp |= (1 << sensor);
            }
            else
            {
                maskUp &= ~(1 << sensor);
            }
            sm_updateMasks(maskUp, maskDown);
        } // up
        
        /**
         * Get mask down.
         */
        public boolean down(byte sensor)
        {
            maskUp = sm_getMaskUp();
            maskDown = sm_getMaskDown();

            if ((maskDown & (1 << sensor)) != 0)
            {
                return true;
            }
            return false;
        } // down
        
        /**
         * Set mask down.
         */
        public void down(byte sensor, boolean onoff)
        {
            if (onoff)
            {
                // Same rules as the up setter: the cached mask is changed, then both masks are
                // pushed.
                maskDown |= (1 << sensor);
            }
            else
            {
                maskDown &= ~(1 << sensor);
            }
            sm_updateMasks(maskUp, maskDown);
        } // down
        
        /**
         * Saves the masks into the hardware only.
         */
        @Deprecated
        public void save()
        {
            save(false);
        }                
        public void save(boolean permanent)
        {
            // On NKFP5 hardware nothing is saved; the masks stay as last pushed by sm_updateMasks.
            if (WelberelFPTerminal.this.getHardwareType() != HardwareType.NKFP5)
            {
                sm_saveMasks(permanent);
            }
        } // save
        
        /**
         * Cached copies of the native masks. They are shared with setConfigurationValue and
         * refreshed by the getters.
         */
        short maskUp;
        short maskDown;        
    } // SensorMonitor
    
    private native void sm_updateMasks(short maskUp, short maskDown);
    
    private native void sm_saveMasks(boolean permanent);

    private native short sm_getMaskDown();
    
    private native short sm_getMaskUp();
    
    /**
     * Keeps at most one pending timeout by cancelling the previous timer first. With a zero or
     * negative interval or timeout, nothing is scheduled and any existing timer is left alone.
     */
    private void adjustHeartbeatTimer()
    {
        if (monitorHeartbeat && (heartbeatInterval > 0) && (heartbeatTimeout > 0))
        {
            if (tmrHeartbeatMiss != null)
            {
                tmrHeartbeatMiss.cancel();
            }            

            // Inicializa o timer
            tmrHeartbeatMiss = new Timer(true);
            tmrHeartbeatMiss.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    fireHeartbeatTimeout();
                }
            }, heartbeatTimeout * 100);
        }
    } // adjustHeartbeatTimer

    /**
     * The timer is one-shot and is not re-armed here, so after a timeout fires no further timeout
     * event comes until heartbeatArrived re-arms it. The elapsed check guards against a timer that
     * was already running when a heartbeat reset the timestamp.
     */
    private void fireHeartbeatTimeout()
    {
        Date now = new Date();
        long mili = now.getTime() - dthLastHeartbeat.getTime();

        // The elapsed milliseconds are compared in tenths. For example, 50,000 ms gives 500, which
        // meets a timeout of 500. Nothing fires once the terminal is inactive.
        if (active && (mili / 100 >= heartbeatTimeout))
        {
            TerminalEvent event = new TerminalEvent(this);
            event.eventType = TerminalEvent.HEARTBEAT_TIMEOUT;
            callEvent(event);
        }
    } // fireHeartbeatTimeout
        
    /**
     * Every heartbeat restarts the countdown from now, so the timeout counts from the latest
     * heartbeat.
     */
    private void heartbeatArrived()
    {
        dthLastHeartbeat = new Date();
        adjustHeartbeatTimer();
    } // heartbeatArrived
    
    private interface ListenerCaller
    {
        void run(TerminalListener listener);
    }
}
