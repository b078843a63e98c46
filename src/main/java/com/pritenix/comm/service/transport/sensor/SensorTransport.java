package com.pritenix.comm.service.transport.sensor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.pritenix.comm.telegram.TelegramException;
import com.pritenix.comm.protocol.telegram.Telegram;
import com.pritenix.comm.service.transport.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Simulates a device from the accelerometer. Requests written to the buffer are answered by
 * getInputStream with a generated reply telegram.
 */
public class SensorTransport implements SensorEventListener, Connection {

    private boolean running = false;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    private Context context = null;

    /**
     * Filtered tilt is kept in g. Heading, pitch and roll are recomputed from it on every sensor
     * event.
     */
    private float filteredTilt = 0;
    private float heading = 0;
    private float pitch = 0;
    private float roll = 0;

    private boolean landscape = true;

    public SensorTransport( Context context ){
        this.context = context;
    }

    @Override
    public boolean connect( String address ){

        // ermittle die aktuelle Lage des Geräts
        landscape = isLandscape(context);

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // accelerometer


        // connect returns true even without an accelerometer; in that case all angles stay 0.
        running = false;
        sleep(250);
        running = true;

        if( sensor != null ){
            // SENSOR_DELAY_GAME delivers events fast enough for the low-pass filter to settle
            // quickly.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        return running;

    }

    @Override
    public boolean disconnect(){

        // Only the first disconnect after a connect returns true.
        if( running ){

            running = false;

            if (sensor != null) {
                // Unregister the listener
                sensorManager.unregisterListener(this);
            }

            sensor = null;
            sensorManager = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean isConnected(){
        return running;
    }

    @Override
    public boolean write2( byte[] message ){
        // The payload is ignored; requests reach the buffer through getOutputStream instead.
        return running;
    }

    @Override
    public void drain(){

    }

    @Override
    public OutputStream getOutputStream(){
        if( running ){
            // Each request starts from an empty buffer while running, so getInputStream sees only
            // the latest write.
            buffer.reset();
            return buffer;
        }
        else{
            return buffer;
        }
    }

    /**
     * Beantwortet das zuletzt in den Puffer geschriebene Telegramm
     * mit simulierten Werten.
     */
    @Override
    @SuppressLint("UseValueOf")
    public InputStream getInputStream() throws IOException {

        if( running ) {

            try {

                // Flipping the first byte between 24 and 25 lets the captured request parse as a
                // received telegram. The same flip is applied again after serializing the reply.
                ByteArrayInputStream socketamitation = new ByteArrayInputStream(swapControlBytes(buffer));
                Telegram T = new Telegram();

                T.receive(socketamitation);

                // setze command als gespiegelten Request auf Sensor hin
                if( T.getCommand().equals(Telegram.CMD_TYPE_2) ||
                        T.getCommand().equals(Telegram.CMD_TYPE_4) ||
                        T.getCommand().equals(Telegram.CMD_TYPE_5)
                        ){

                    T.clearArguments();
                    // Values are scaled to signed integers with at least five characters including
                    // the sign. For example, pitch 0.123 gives +0123 and heading 271.5 gives
                    // +2715.
                    T.addArgument(String.format("%+05d", (int)(pitch*1000)));
                    T.addArgument(String.format("%+05d", (int)(roll*1000) ));
                    T.addArgument(String.format("%+05d", (int)(heading*10)));
                    T.addArgument( "0001" );
                    T.addArgument( "0000" );

                    if( T.getCommand().equals(Telegram.CMD_TYPE_5) ||
                            T.getCommand().equals(Telegram.CMD_TYPE_4) ){
                        // The 900 ms pauses make these commands reply more slowly than the others;
                        // every reply also waits 100 ms below.
                        this.sleep(900);
                    }

                }
                else if( T.getCommand().equals(Telegram.CMD_TYPE_3) ){
                    T.clearArguments();
                }
                else if( T.getCommand().equals(Telegram.CMD_TYPE_6) ){
                    // zufällige Messwerte simulieren

                    T.clearArguments();

                    Random generator = new Random();
                    // Six random values in [0, 200000), followed by fixed fields.
                    T.addArgument(new Integer(generator.nextInt(200000)).toString());
                    T.addArgument(new Integer(generator.nextInt(200000)).toString());
                    T.addArgument(new Integer(generator.nextInt(200000)).toString());
                    T.addArgument(new Integer(generator.nextInt(200000)).toString());
                    T.addArgument(new Integer(generator.nextInt(200000)).toString());
                    T.addArgument(new Integer(generator.nextInt(200000)).toString());
                    T.addArgument("20000");
                    T.addArgument("1234");
                    T.addArgument("0001");
                    T.addArgument("0000");

                    this.sleep(900);

                }
                else if( T.getCommand().equals(Telegram.CMD_TYPE_1) ){
                    this.sleep(900);
                }
                else if( T.getCommand().equals(Telegram.CMD_TYPE_7) ){
                    T.clearArguments();
                    T.addArgument("Dummy_0.1");
                }

                // The buffer now holds the reply, so a read without a new write re-parses this
                // reply with the first byte flipped back.
                buffer.reset();
                T.send(buffer);

                socketamitation = new ByteArrayInputStream(swapControlBytes(buffer));

                this.sleep(100);

                return socketamitation;

            }
            catch(TelegramException e){
                e.printStackTrace();
            }

        }

        // A stopped transport and a parse failure both yield an empty stream.
        return new ByteArrayInputStream(new byte[] {});

    }

    public void sleep( int _msec ){
        try{
            Thread.sleep( _msec );
        } catch (InterruptedException e) {
        }
    }

    /**
     * Liefert den Pufferinhalt, wobei das erste Byte zwischen 24 und 25 getauscht wird.
     */
    private byte[] swapControlBytes( ByteArrayOutputStream br ){

        // toByteArray returns a copy, so the swap leaves the buffer itself unchanged.
        byte[] buf = this.buffer.toByteArray();

        if( buf.length > 0 ){
            if( buf[0] == (byte)24 ){
                buf[0] = (byte)25;
            }
            else if( buf[0] == (byte)25 ){
                buf[0] = (byte)24;
            }
        }

        return buf;

    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    /**
     * Wenn sich der Sensorwert ändert
     */
    @Override
    public void onSensorChanged(SensorEvent event){

        if (sensor != null) {
            sensor.getType();

            // im Landscape-Modus wird X statt Y verwendet

            float deg;

            if( landscape ){
                // Gravity component in g, about -1 to 1 at rest. The sign flips when the other
                // axis is at or beyond 2 m/s² in the tested direction.
                deg = event.values[0]/9.81f;
                if( event.values[ 1 ] <= -2 ){
                    deg = deg * (-1f);
                }
            }
            else{
                deg = event.values[1]/9.81f;
                if( event.values[ 0 ] >= 2 ){
                    deg = deg * (-1f);
                }
            }

            // Tiefpassfilter zur Stabilisierung des Sensorverhaltens

            final double alpha = 0.3;
            // averaging factor between the old and the new
            filteredTilt = (float) (filteredTilt + alpha * (deg - filteredTilt));

            // Scale 140: a tilt of -0.5 gives -70, which the wrap below turns into 290.
            heading = filteredTilt;
            heading *= 140f;

            // in den Bereich [0, 360) bringen
            if (heading < 0f) {
                heading += 360f;
            } else if (heading >= 360f) {
                heading -= 360f;
            }

            // After the single wrap, values within 0.001 below 360 snap to 0.
            if( Math.abs(heading - 360f) <= 0.001  ){
                heading = 0f;
            }

            if( landscape ){
                roll = event.values[1]/9.81f;
            }
            else{
                roll = event.values[0]/9.81f;
            }

            // Roll is halved and pitch scaled by 0.4, both in g.
            roll = 0.5f * roll;

            pitch = event.values[2]/9.81f;
            pitch *= 0.4f;
        }
    }

    /**
     * Gibt zurück, ob sich das Device in Landscape-Ausrichtung befindet.
     *
     * @param context Kontext für den Zugriff auf den WindowManager
     * @return true in Landscape-Ausrichtung
     */
    @TargetApi(13)
    private boolean isLandscape(Context context){

        // getSize needs API 13; older versions fall back to getWidth and getHeight.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try{
            display.getSize(size);
        }catch(NoSuchMethodError e){
            // androids where minsdk < 13
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        int rotation =  display.getRotation();

        // getSize reports the rotated size. A wide display at 0/180 or a tall one at 90/270
        // therefore means the unrotated display is wider than tall.
        switch(rotation){
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if(size.x > size.y)
                    return true;
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if(size.x < size.y)
                    return true;
                break;

            default:
                break;
        }

        // ok, wir sind im Hochkant-Modus!
        return false;
    }


}
