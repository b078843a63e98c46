/*
 * Chooses between two request/response protocols by mode and keeps the correlation state needed to
 * recognise replies. In plain mode, requests are protocol telegrams carrying a command constant,
 * and TelegramParser classifies the replies. In extended mode, requests are Frame variants, each
 * built from the last tracked frame when there is one. Every received telegram should pass through
 * trackTelegram: the builders read lastTelegram, and the reset acknowledgement sets connectAcked,
 * which changes how Type772Frame replies are classified. In any other mode every create method
 * returns null.
 */
package com.pritenix.comm.control;

import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.telegram.frame.Frame;
import com.pritenix.comm.telegram.frame.variant.Type1Frame;
import com.pritenix.comm.telegram.frame.variant.Type768Frame;
import com.pritenix.comm.telegram.frame.variant.Type770Frame;
import com.pritenix.comm.telegram.frame.variant.Type771Frame;
import com.pritenix.comm.telegram.frame.variant.Type772Frame;
import com.pritenix.comm.protocol.device.command.Command801;
import com.pritenix.comm.protocol.device.command.Command803;
import com.pritenix.comm.protocol.device.command.Command805;
import com.pritenix.comm.protocol.device.command.StatusResponse;
import com.pritenix.comm.protocol.telegram.DeviceSettings;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.comm.protocol.telegram.TelegramParser;

public class TelegramFactory {

    // members
    // --------------------------------------------------------------------------
    private int mode = 1;
    private Telegram lastTelegram = null;

    /**
     * Sequence numbers of the last reset, timed request and poll start that still await
     * acknowledgement; -1 means none is pending.
     */
    private int connectId = -1;
    /**
     * Set once the reset is acknowledged. While true, an active second block in a Type772Frame
     * counts as session end instead of a data reply, and an active first block no longer counts as
     * a status reply.
     */
    private boolean connectAcked = false;
    private int requestId = -1;
    private int pollId = -1;

    // constant operations
    // --------------------------------------------------------------------------
    private boolean isPlainMode() {
        return mode == 1;
    }

    private boolean isExtendedMode() {
        return (mode & 16) != 0;
    }


    // initialization / finalization
    // --------------------------------------------------------------------------
    public TelegramFactory() {}


    public TelegramFactory(int andMode) {
        this.mode = andMode;
    }


    // change control
    // --------------------------------------------------------------------------
    public void trackTelegram(Telegram telegram) {
        lastTelegram = telegram;
        if(telegram instanceof Frame) {
            Frame frame = (Frame)telegram;
            if(frame instanceof Type1Frame) {
                if(frame.sequence == connectId) {
                    connectAcked = true;
                    connectId = -1;
                }
            }
        }
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    
    // frames extraction (responses)
    // --------------------------------------------------------------------------
    public boolean isStatusReply(Telegram telegram) {
        // Plain telegrams are written with the full class name because this class also imports the
        // transport-level Telegram type.
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.isType2((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame) {
            if (telegram instanceof Type772Frame) {
                Type772Frame frame = (Type772Frame)telegram;
                // An active first block counts as a status reply only before the reset is
                // acknowledged.
                if(frame.isFirstActive()) {
                    return !connectAcked;
                }
            }
        }
        return false;
    }


    public DeviceStatus toMeasurement(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.toMeasurementData((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame){
            if (telegram instanceof Type772Frame) {
                Type772Frame frame = (Type772Frame)telegram;
                DeviceStatus stat = new DeviceStatus();
                // Block values are divided by 1000 and the short value by 10 before storing, and
                // the status byte is mapped through toFlags.
                stat.setBatteryVoltage(frame.firstBlock1 / 1000);
                stat.setSupplyVoltage(frame.firstBlock2 / 1000);
                stat.setTemperature(frame.firstShort1 / 10);
                stat.setSerialNumber(toFlags(frame.firstStatus));
                return stat;
            }
        }
        return null;
    }


    public boolean isDataReply(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.isType4((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame){
            if (telegram instanceof Type772Frame) {
                Type772Frame frame = (Type772Frame)telegram;
                if(frame.isSecondActive()) {
                    return !connectAcked;
                }
            }
        }
        return false;
    }


    public DeviceStatus toSensorRecord(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.toMeasurementData((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if (telegram instanceof Frame) {
            if (telegram instanceof Type772Frame) {
                Type772Frame frame = (Type772Frame)telegram;
                DeviceStatus stat = new DeviceStatus();
                stat.setBatteryVoltage(frame.secondBlock1 / 1000);
                stat.setSupplyVoltage(frame.secondBlock2 / 1000);
                stat.setTemperature(frame.secondShort1 / 10);
                stat.setSerialNumber(toFlags(frame.secondStatus));
                return stat;

            }
        }
        return null;
    }


    /**
     * Consumes the acknowledged state. The first active second block after acknowledgement returns
     * true and resets connectAcked, so a repeat returns false and later ones count as data replies
     * again.
     */
    public boolean isSessionEnd(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.isType5((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if (telegram instanceof Frame) {
            if (telegram instanceof Type772Frame) {
                Type772Frame frame = (Type772Frame)telegram;
                if(frame.isSecondActive()) {
                    if(connectAcked) {
                        connectAcked = false;
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Matches only the Type1Frame that answers the latest createPollStart, then clears pollId so
     * the same acknowledgement is not counted twice.
     */
    public boolean isPollEnd(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.isType3((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame) {
            if (telegram instanceof Type1Frame) {
                Type1Frame frame = (Type1Frame)telegram;
                if(frame.sequence == pollId) {
                    pollId = -1;
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Uses the same one-shot matching as isPollEnd, against the sequence of the last timed
     * request.
     */
    public boolean isRequestAck(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.isType1((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame) {
            if (telegram instanceof Type1Frame) {
                Type1Frame frame = (Type1Frame)telegram;
                if(frame.sequence == requestId) {
                    requestId = -1;
                    return true;
                }
            }
        }
        return false;
    }

    
    public boolean isDetailReply(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.isType6((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame){
            // Any Frame that is a StatusResponse counts as a detail reply, whatever the
            // acknowledgement state.
            return telegram instanceof StatusResponse;
        }
        return false;
    }


    public DeviceSettings toDetailRecord(Telegram telegram) {
        if (telegram instanceof com.pritenix.comm.protocol.telegram.Telegram) {
            return TelegramParser.toDeviceSettings((com.pritenix.comm.protocol.telegram.Telegram) telegram);
        } else if(telegram instanceof Frame) {
            if (telegram instanceof StatusResponse) {
                StatusResponse response = (StatusResponse)telegram;
                DeviceSettings stat = new DeviceSettings(false);
                stat.setFirstPosition(response.startTime, response.endTime);
                stat.setSecondPosition(response.minValue, response.maxValue);
                stat.setThirdPosition(response.offset, response.limit);
                // count is divided by 1000 before being stored as altitude.
                stat.setAltitude(response.count / 1000);
                return stat;
            }
        }
        return null;
    }


    // request production
    // --------------------------------------------------------------------------
    public Telegram createLogin() {
        if(isPlainMode()) {
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_7);
        }
        if(isExtendedMode()) {
            if(lastTelegram instanceof Frame) {
                return new Type768Frame((Frame)lastTelegram);
            }
            return new Type768Frame();
        }
        return null;
    }


    public Telegram createPollStart() {
        if(isPlainMode()) {
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_3);
        }
        if(isExtendedMode()) {
            Frame frame;
            if(lastTelegram instanceof Frame) {
                frame = new Command805((Frame)lastTelegram);
            }
            else {
                frame = new Command805();
            }
            // The sequence is kept so isPollEnd can recognise the acknowledgement.
            pollId = frame.sequence;
            return frame;
        }
        return null;
    }


    public Telegram createInfo() {
        if(isPlainMode()) {
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_2);
        }
        if(isExtendedMode()) {
            if(lastTelegram instanceof Frame) {
                return new Type771Frame((Frame)lastTelegram);
            }
            return new Type771Frame();
        }
        return null;
    }


    public Telegram createReset() {
        if(isPlainMode()) {
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_5);
        }
        if(isExtendedMode()) {
            // A new reset starts a fresh handshake: acknowledgement is cleared, and the frame's
            // sequence becomes the pending connectId that trackTelegram waits for.
            connectAcked = false;
            Frame frame;
            if(lastTelegram instanceof Frame) {
                frame = new Command801((Frame)lastTelegram);
            }
            else {
                frame = new Command801();
            }
            connectId = frame.sequence;
            return frame;
        }
        return null;
    }


    public Telegram createSnapshot() {
        if(isPlainMode()) {
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_6);
        }
        if(isExtendedMode()) {
            if(lastTelegram instanceof Frame) {
                return new Command803((Frame)lastTelegram);
            }
            return new Command803();
        }
        return null;
    }


    public Telegram createTimedRequest(int forStage) {
        // Always builds the non-rotation variant of the timed request.
        return buildTimedRequest(forStage, false);
    }

    

    private Telegram buildTimedRequest(int forStage, boolean forRotation) {
        if(isPlainMode()) {
            // Plain mode sends the stage number itself as the argument; extended mode converts it
            // with delayFor.
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_1).addArgument(Integer.toString(forStage));
        }
        if(isExtendedMode()) {
            Frame frame;
            if(lastTelegram instanceof Frame) {
                frame = new Type770Frame((Frame)lastTelegram, forRotation, delayFor(forStage), 100);
            }
            else {
                frame = new Type770Frame(forRotation, delayFor(forStage), 100);
            }
            // Stored so isRequestAck can match the acknowledgement; a newer request replaces an
            // older pending one.
            requestId = frame.sequence;
            return frame;
        }
        return null;
    }


    /**
     * In extended mode msgId is not used, and the frame is the same type that createInfo builds.
     */
    public Telegram createIdRequest(int msgId) {
        if(isPlainMode()) {
            return new com.pritenix.comm.protocol.telegram.Telegram().setCommand(com.pritenix.comm.protocol.telegram.Telegram.CMD_TYPE_4).addArgument(Integer.toString(msgId));
        }
        if(isExtendedMode()) {
            if(lastTelegram instanceof Frame) {
                return new Type771Frame((Frame)lastTelegram);
            }
            return new Type771Frame();
        }
        return null;
    }


    /**
     * Doubles per stage starting from 50: stage 0 gives 50, stage 3 gives 400 and stage -1 gives
     * 25. From stage 26 the product passes Integer.MAX_VALUE and the cast clamps it to that value.
     */
    private int delayFor(int stage) {
        return (int) (Math.pow(2, stage) * 50);
    }


    /**
     * Maps the status byte to flag bits: 65536 when bit 7 is clear, 128 when the low two bits are
     * 1, and 16 when they are 0; low bits of 2 or 3 add nothing. Example: 129 gives 128, and 0
     * gives 65552.
     */
    private long toFlags(int status) {
        int lowBits = status & 3;
        boolean carriageIsAtTop = (status & 128) == 128;
        long result =
                (carriageIsAtTop ? 0 : 65536) |
                        (lowBits == 1 ? 128 : 0) |
                        (lowBits == 0 ? 16 : 0);
        return result;
    }


}
