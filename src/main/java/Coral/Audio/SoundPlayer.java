package Coral.Audio;

import Coral.Util.Module;
import Coral.Util.TextTable;
import Coral.Util.Utils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Module {

    //Values of the inherited state field
    private static final int SPLAYER_STANDBY = 0;
    private static final int SPLAYER_PLAYING = 2;
    private static final int SPLAYER_PAUSE = 3;
    private static final int SPLAYER_INITIALIZED = 4;

    //Values of the per channel states
    private static final int STATE_UNALLOCATED = 0;
    private static final int STATE_REALIZED = 1;
    private static final int STATE_PREFETCHED = 2;
    private static final int STATE_DEALLOCATED = 5;
    private static final int STATE_PLAYING = 8;
    private static final int STATE_PAUSED = 9;
    private static final int STATE_STOPPED = 11;

    private static final String[] MIME_TYPES =
    {"audio/amr","audio/midi","audio/mpeg","audio/x-wav","Nokia tone format"};

    protected int channelCount;
    private int currentIndex;//Index of sound channel for current track

    private int mediaTypes[]; //Index into MIME_TYPES for each Player
    private int loopCounts[]; //Number of times to play each Player
    private byte mediaData[][]; //Media data for creating a Player object

    protected int volumes[]; //Volume settings for each channel

    protected Player players[];
    private int states[]; //0 = unallocated, 1 = realized, 2 = prefetched, 5 = deallocated,
        //7 = initial, 8 = playing, 9 = paused while looping, 11 = stopped
    private int[] waitQueue, playQueue;
    private VolumeControl volumeControls[];

    private boolean autoStop = true;

    public static final int[] VOLUME_LEVELS = {0, 25, 50, 100};

    protected static int masterVolume;

    private Display display; //Needed for vibration

    private int vibrateRemaining; //Remaining vibration, in milliseconds or update cycles depending on the mode

    private boolean vibrating;

    private int vibrateMode; //Current implementation used for vibration

    private TextTable dataSource;

    public SoundPlayer() {
        state = SPLAYER_STANDBY;
    }

    public int initialize(TextTable dataSource, int numChannels, int waitQueueLength, int playQueueLength) {

        players = new Player[numChannels];
        volumeControls = new VolumeControl[numChannels];

        states = new int[numChannels];
        // 7 is the initial channel state, which has no named constant.
        for(int i=0; i<states.length; i++) states[i] = 7;
        
        mediaData = new byte[numChannels][];
        mediaTypes = new int[numChannels];
        loopCounts = new int[numChannels];
        volumes = new int[numChannels];

        // A play queue that can hold every channel prefetches them all at load, so no wait queue
        // is kept.
        if(playQueueLength >= numChannels) {
            waitQueueLength = 0;
            playQueueLength = numChannels;
        }
        else if(waitQueueLength == 1) //Waiting queue requires at least 2 entries
            waitQueueLength = 2;

        // update reads the last play queue slot, so at least one slot is required.
        if(playQueueLength <= 0) playQueueLength = 1;
        
        waitQueue = new int[waitQueueLength];
        for(int i=0; i<waitQueueLength; i++) waitQueue[i] = -1;

        playQueue = new int[playQueueLength];
        for(int i=0; i<playQueueLength; i++) playQueue[i] = -1;

        this.dataSource = dataSource;

        state = SPLAYER_INITIALIZED;
        channelCount = 0;
        // masterVolume is static, so every instance shares it.
        masterVolume = 100;

        return 0;
    }

    /**
     * Stops all players and drops the playback data.
     * @return an error code
     */
    public int release() {

        stopAll();

        players = null;
        states = null;
        mediaData = null;
        mediaTypes = null;
        loopCounts = null;
        volumes = null;
        volumeControls = null;

        state = SPLAYER_STANDBY;

        return 0;
    }

    /**
     * Moves the pending track on by at most one step per call. A track with no player needs
     * several calls: free the last wait slot, create its player, free the last play slot, prefetch
     * it, then start it.
     */
    public int update() {

        switch(state) {
            case SPLAYER_PLAYING:
                if(currentIndex != -1) {
                    try {
                        if(waitQueue.length > 0 && !hasPlayer(currentIndex)) {

                            //Last player in wait queue
                            int lastWaiting = waitQueue[waitQueue.length-1];

                            // A player still held in the last wait slot is closed first, and the
                            // slot is reused on the next call.
                            if(hasPlayer(lastWaiting)) {
                                if(states[lastWaiting] != STATE_UNALLOCATED)
                                    closePlayer(lastWaiting);
                            } else {
                                //Make room in the wait queue
                                waitQueue[waitQueue.length-1] = -1;

                                //Create next player
                                if(createPlayer(currentIndex) == 0) {
                                    //Add current channel to the front of the wait queue
                                    updateQueue(waitQueue, currentIndex, 0);
                                }
                            }
                        } else if(!isPrefetched(currentIndex)) {
                            //Last player in play queue
                            int lastPlaying = playQueue[playQueue.length-1];

                            if(isPrefetched(lastPlaying)) {
                                //Skip players that are deallocated or unallocated
                                if(states[lastPlaying] != STATE_DEALLOCATED && states[lastPlaying] != STATE_UNALLOCATED) {
                                    // With no wait queue, the last prefetched channel is closed
                                    // outright. Otherwise it is deallocated and pushed onto the
                                    // wait queue once a wait slot is free.
                                    if(waitQueue.length == 0) {
                                        releaseChannel(lastPlaying);
                                    }
                                    else {
                                        //Last player in wait queue
                                        int lastWaiting = waitQueue[waitQueue.length-1];

                                        if(hasPlayer(lastWaiting)) {
                                            if(states[lastWaiting] != STATE_UNALLOCATED)
                                                closePlayer(lastWaiting);
                                        } else {
                                            //Make room in the wait queue
                                            waitQueue[waitQueue.length-1] = -1;

                                            //Deallocate player in last position of the play queue
                                            if(deallocatePlayer(lastPlaying) == 0) {
                                                //Add the deallocated channel to the front of the wait queue
                                                updateQueue(waitQueue, lastPlaying, 0);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if(prefetchPlayer(currentIndex) == 0) {
                                    //Add to beginning of the play queue
                                    updateQueue(playQueue, currentIndex, 0);

                                    //Remove from wait queue
                                    updateQueue(waitQueue, currentIndex, 1);
                                }
                            }
                        } else {
                            //Can be started
                            boolean ready = true;

                            // Any channel still marked playing delays the start by one call. A
                            // blocked one is stopped when autoStop is set, and a finished one goes
                            // back to prefetched. A stopped channel that is no longer blocked is
                            // made prefetched too.
                            for(int i=firstChannel(currentIndex); i<=lastChannel(currentIndex) && ready; i++) {

                                if(states[i] == STATE_PLAYING) {

                                    if(!canPlay(i)) {
                                        if(autoStop) stopPlayer(i);
                                    }
                                    else states[i] = STATE_PREFETCHED;

                                    ready = false;
                                } else if(states[i] == STATE_STOPPED) {
                                    if(canPlay(i)) {
                                        states[i] = STATE_PREFETCHED;
                                    }
                                    else ready = false;
                                }
                            }

                            if(ready) {
                                if(startPlayer(currentIndex) == 0) {
                                    // When the play queue holds every loaded channel, each channel
                                    // keeps its slot and nothing is reordered.
                                    if(playQueue.length < channelCount &&
                                       playQueue[0] != currentIndex)
                                    {
                                        //Add to beginning of the play queue
                                        updateQueue(playQueue, currentIndex, 0);
                                    }
                                    currentIndex = -1;
                                }
                            }
                        }
                    } catch(Exception e) {
                        // Any failure drops the pending track instead of retrying it on later
                        // calls.
                        currentIndex = -1;
                    }
                }

                // Mode 1 counts update calls and renews a 500 ms vibration on each one until the
                // count runs out. Mode 0, the field's default, takes the remaining time in
                // milliseconds and issues it in one call.
                if(vibrateMode == 1)
                {
                    if(vibrateRemaining > 0) {

                        vibrateRemaining--;

                        if(vibrating && vibrateRemaining == 0) {
                            stopVibrate();
                        }
                        else {
                            vibrateFor(500);
                        }
                    }
                } else if(vibrateMode == 0) {
                    if(vibrateRemaining > 0) {
                        vibrateFor(vibrateRemaining);
                        vibrateRemaining = 0;
                    }
                }
            break;
            case SPLAYER_PAUSE:
                pauseAll();
                stopVibrate();
                // Once back in the initialized state, update does nothing until play or
                // queueVibrate sets the playing state again.
                state = SPLAYER_INITIALIZED;
            break;            
        }

        return 0;
    }

    private int firstChannel(int index) {
        // Both bounds ignore index, so the scan in update always covers every loaded channel.
        return 0;
    }

    private int lastChannel(int index) {
        return channelCount - 1; //Last of loaded channels
    }

    /**
     * Modifies the specified queue by adding or removing channels.
     * @param queue waiting or playing queue
     * @param channel index of target channel
     * @param mode addition at the front (0) or removal (1)
     */
    private void updateQueue(int[] queue, int channel, int mode) {
        // Adding shifts entries right until the channel's old slot is reached. So [3,5,7] plus 5
        // gives [5,3,7], and plus 9 gives [9,3,5], dropping 7. Removing shifts the later entries
        // left and empties the end, so [3,5,7] minus 5 gives [3,7,-1].
        try{
            if(queue.length > 0) {
                if(mode == 0) {
                    //Adding
                    int cur = -1, next = channel;

                    for(int i=0; i<queue.length && cur != channel; i++) {
                        cur = queue[i];
                        queue[i] = next;
                        next = cur;
                    }
                } else if(mode == 1) {
                    boolean found = false;

                    if(queue[queue.length - 1] == channel) found = true;
                    else {
                        for(int i=0; i < queue.length - 1; i++) {
                            if(queue[i] == channel) found = true;

                            //Shift all channels left
                            if(found) queue[i] = queue[i + 1];
                        }
                    }

                    //Remove channel from end of queue
                    if(found) queue[queue.length-1] = -1;
                }
            }
        } catch(Exception e){}
    }

    //Sets whether blocked players are stopped before a new track starts
    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public boolean isBlocked(int channel) {
        return !canPlay(channel);
    }

    /**
     * Stops playback and loads new data.
     * @param indexArray
     * Pairs of resource index and MIME type index, one pair for each audio clip.
     * @return an error code
     */
    public int loadMedia(long[] indexArray) {
        int pos=0, i=0;

        //Clear the memory used by current tracks
        if(channelCount != 0) stopAll();

        while((i < indexArray.length) && (pos < mediaTypes.length))
        {
            // Even entries are resource indexes and odd entries index MIME_TYPES. Pairs beyond the
            // channel capacity are ignored.
            mediaTypes[pos] = (int)indexArray[i+1];
            mediaData[pos] = dataSource.getData(indexArray[i]);

            pos++;
            i+=2;
        }

        currentIndex = -1;

        for(int ii=0; ii<playQueue.length; ii++) playQueue[ii] = -1;

        //Create and prefetch sound players
        for(int ii=0; ii<playQueue.length && ii < pos; ii++) {
            if(prefetchPlayer(ii) == 0) {
                playQueue[ii] = ii;
            }
        }

        for(int ii=0; ii<waitQueue.length; ii++) waitQueue[ii] = -1;

        for(int ii=playQueue.length; (ii-playQueue.length) < waitQueue.length && ii < pos; ii++) {
            if(createPlayer(ii) == 0) {
                //Add to a wait queue
                waitQueue[ii-playQueue.length] = ii;
            }
        }

        // channelCount is set only after the loops, so hasPlayer reports false during them and
        // every slot gets a fresh player.
        channelCount = pos;

        return 0;
    }

    public int stopAll() {
        //Release and unallocate players
        for(int i=0; i<channelCount; i++) {
            releaseChannel(i);
            mediaTypes[i] = -1;
            mediaData[i] = null;
        }

        channelCount = 0;

        return 0;
    }

    /**
     * Stops every blocked, started or paused player and clears the pending
     * track.
     */
    public void resetChannels() {
        for(int i=0; i<channelCount; i++) {
            //If the player is blocked, started or paused
            if(!canPlay(i) || states[i] == STATE_PLAYING || states[i] == STATE_PAUSED) {

                //Stop the player
                stopPlayer(i);

                // stopPlayer already leaves the channel stopped or prefetched, so this only
                // catches a channel whose stop call threw.
                if(states[i] == STATE_PAUSED)
                    states[i] = STATE_PREFETCHED;
            }
        }

        currentIndex = -1;
    }

    /**
     * Stops a single channel.
     * @param channel
     * Instance number of the player to stop
     */
    public void resetChannel(int channel) {
        if(channelCount == 0) return;

        stopPlayer(channel);

        if(states[channel] == STATE_PAUSED) states[channel] = STATE_PREFETCHED;
    }

    public void finishPlayback() {
        //If the sound player is playing, stop the playback and
        //vibration
        if(state == SPLAYER_PLAYING) {
            //Stop playback
            pauseAll();

            stopVibrate();

            state = SPLAYER_INITIALIZED;
        }
    }

    /**
     * Plays an asynchronous audio track.
     * @param track
     * The queued track to play
     * @param volume
     * Volume of the track
     * @param repeat
     * Loop count passed to the player, -1 to loop indefinitely
     */
    public void play(int track, int volume, int repeat) {
        if(channelCount == 0) return;

        state = SPLAYER_PLAYING;

        if(track > -1 && (track < channelCount)) {

            volumes[track] = volume;

            loopCounts[track] = repeat;

            currentIndex = track;
        }
    }

    private boolean hasPlayer(int index) {
        // -1 marks an empty queue slot, so queue entries can be passed straight in.
        return index != -1 && index < channelCount && players[index] != null;
    }

    /**
     * States at or above PREFETCHED include STARTED, so a playing player also counts.
     */
    private boolean isPrefetched(int index) {
        return( ( index != -1 ) && ( index < channelCount ) &&
                ( players[ index ] != null ) &&
                ( players[ index ].getState() >= Player.PREFETCHED ) );
    }

    /**
     * Returns false if the player exists and is started or playing in an
     * endless loop.
     * @param index the Player/Media Data instance
     */
    private boolean canPlay(int index) {
        // A -1 index, an index past the loaded channels or a missing player counts as playable. An
        // endless loop marked playing stays blocked even after its player stops.
        return !( index != -1 && index < channelCount && players[ index ] != null
                && ( ( states[ index ] == STATE_PLAYING && loopCounts[ index ] == -1 ) ||
                ( players[ index ].getState() == Player.STARTED ) ) );
    }

    private int createPlayer( int index ) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream( mediaData[ index ] );

            players[ index ] = Manager.createPlayer( inputStream, MIME_TYPES[ mediaTypes[ index ] ] );
            players[ index ].realize();
            states[ index ] = STATE_REALIZED;

            inputStream.close(); inputStream = null;

        } catch( Exception e ) {
            // A failure drops the pending track, so update stops trying to play it.
            currentIndex = -1;
            return -1;
        }

        return 0;
    }

    private int prefetchPlayer( int index ) {

        if(!hasPlayer(index) && createPlayer( index ) == -1 ) return -1;

        try {

            players[ index ].prefetch();
            states[ index ] = STATE_PREFETCHED;

            // The control is fetched on each prefetch and used by startPlayer to unmute and set
            // the level.
            volumeControls[ index ] = (VolumeControl)players[ index ].
                    getControl( "VolumeControl" );

        } catch( Exception e ) {

            currentIndex = -1;

            return -1;
        }

        return 0;
    }

    private int startPlayer( int index ) {
        if( !canPlay( index ) ) {
            // Marking the channel as playing lets the next update find it in its scan and stop it,
            // so restarting a busy channel takes extra calls.
            states[ index ] = STATE_PLAYING;

            return -1;
        }

        try {
            // The volume given to play is applied on every start. VolumeControl levels run from 0
            // to 100.
            volumeControls[ index ].setMute( false );
            volumeControls[ index ].setLevel( volumes[ index ] );

            // The loop count must be set before start, since a started player does not accept a
            // new one. canPlay has just ruled out a started player.
            players[ index ].setLoopCount( loopCounts[ index ] );

            players[ index ].start();
            states[ index ] = STATE_PLAYING;

        } catch( Exception e ) { return -1; }

        return 0;
    }

    /**
     * Stops every started player; players looping indefinitely are marked as
     * paused.
     */
    private int pauseAll() {
        for( int i = 0; ( i < channelCount ); i++ ) {
            //If the player was prefetched and is started or blocked
            if( isPrefetched( i ) && (
                    ( states[ i ] == STATE_PLAYING ) ||
                    ( !canPlay( i ) ) ) )
            {
                // Here canPlay being true means the track has finished, so it only goes back to
                // prefetched.
                if( canPlay( i ) )
                    states[ i ] = STATE_PREFETCHED;
                else {
                    stopPlayer( i );

                    // Overrides the stopped state set by stopPlayer, so endless loops are told
                    // apart from finished tracks.
                    if( loopCounts[ i ] == -1 ) {
                        states[ i ] = STATE_PAUSED;
                    }
                }
            }
        }

        return 0;
    }

    private int stopPlayer( int index ) {
        try {
            players[ index ].stop();

            // After stop, the only block left is an endless loop still marked playing. It is
            // recorded as stopped so the scan in update can turn it back to prefetched later.
            if( !canPlay( index ) ) states[ index ] = STATE_STOPPED;
            else states[ index ] = STATE_PREFETCHED;

        } catch( Exception e ) { return -1; }

        return 0;
    }

    private int releaseChannel( int channel ) {
        if( deallocatePlayer( channel ) == 0 )
            return closePlayer( channel );
        else return -1;
    }

    private int deallocatePlayer( int channel ) {
        // A player that is not prefetched is left alone and reported as success, so releaseChannel
        // goes on to close it. If deallocation throws, the player is closed instead.
        if( isPrefetched( channel ) ) {
            try {
                //Deallocate player to free up resources for another player
                players[ channel ].stop();
                players[ channel ].deallocate();

                states[ channel ] = STATE_DEALLOCATED;

            } catch( Exception e ) { return closePlayer( channel ); }
        }

        return 0;
    }

    private int closePlayer( int index ) {

        if( hasPlayer( index ) ) {
            try {
                // Each step is guarded on its own so close still runs when stop or deallocate
                // throws.
                try {
                    players[ index ].stop();
                } catch( Exception e ) {}

                try {
                    players[ index ].deallocate();
                } catch( Exception e ) {}

                try {
                    players[ index ].close();
                } catch( Exception e ) {}

                players[ index ] = null;

                // Each close blocks the calling thread for 100 ms, so stopAll on 8 channels takes
                // at least 800 ms.
                Utils.sleep( 100 );

                states[ index ] = STATE_UNALLOCATED;

            } catch( Exception e ) { return -1; }
        }

        return 0;
    }

    /**
     * Initializes the sound player with a display instance used to vibrate the device.
     * @param dataSource a <code>TextTable</code> object containing audio resource files.
     * @param numChannels the number of channels.
     * @param waitQueueLength the number of clips waiting to be prefetched.
     * @param playQueueLength the number of prefetched clips.
     * @param display a <code>Display</code> object needed to vibrate the phone.
     * @return an error code
     */
    public int initializeWithDisplay(TextTable dataSource, int numChannels, int waitQueueLength, int playQueueLength, Display display) {

        this.display = display;
        // Without this, display stays null and vibrate calls throw and are silently ignored.
        return initialize(dataSource, numChannels, waitQueueLength, playQueueLength);
    }

    /**
     * Queues a vibration of the device.
     * @param duration Duration of vibration.
     */
    public void queueVibrate(int duration) {

        // Vibration is only processed in the playing state, and queued durations add up.
        state = SPLAYER_PLAYING;
        vibrateRemaining += duration;
    }

    private void vibrateFor(int duration) {

        try {
            display.vibrate(duration);
            // vibrate(0) stops vibration, so only a positive duration counts as vibrating.
            vibrating = (duration > 0);
        }
        catch(Exception e) {}
    }

    /**
     * Stops any queued vibration.
     */
    public void stopVibrate() {

        try {
            display.vibrate(0);
            vibrateRemaining = 0;
            vibrating = false;
        }
        catch(Exception e) {}
    }

}
