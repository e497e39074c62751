import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Singleton that plays the MIDI resources, one Player per resource, and records in playingStates
 * whether each one is playing.
 */
public final class MusicPlayer implements PlayerListener
{
  private static MusicPlayer instance;
  /**
   * A reference to media player instances.
   */
  private Player players[];

  /**
   * List containing filename of sound resources inside the application's JAR file.
   */
  private String soundList[] =
  {
          "/0.mid",
          "/1.mid",
          "/2.mid",
  };


  /**
   * A table shows the list of sound being played.
   * Row = resource index
   * Column = Current States
   * Current State Index=0
   */
  public int playingStates[][];
  /**
   * Column of playingStates used to record the playing flag; 1 means playing and 0 means stopped.
   */
  public static int stateIndex=0;

  /**
   * Buffer for actual resource sound data.
   */
  private byte ringTones[][] = null;

  /**
   * Returns the shared instance, creating it on first use.
   */
  public final static MusicPlayer getInstance()
  {
    if(instance == null)
    {
      instance = new MusicPlayer();
    }
    return instance;
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private MusicPlayer()
  {
    //construct players
    players = new Player[soundList.length];

    //construct playing states
    playingStates = new int[soundList.length][2];

    // loads jar resources
    ringTones = new byte[soundList.length][];

    for (int i = 0; i < soundList.length; i++)
    {
      ringTones[i] = loadResource(soundList[i]);
    }
  }


  /**
   * A call back function from PlayerListener interface.
   */
  public final void playerUpdate(Player p, String event, Object eventData)
  {
    try
    {
      //find out which player sent the event.
      int index=0;
      // If p is not found, index stays 0 and the event is recorded for the first sound.
      for(int i=0;i<players.length;i++)
      {
        if(players[i]!=null)
        {
          if(players[i]==p)
            index = i;
        }
      }


      if(event == PlayerListener.STARTED)
      {
        playingStates[index][stateIndex]=1;
      }
      else if(event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA)
      {
        playingStates[index][stateIndex]=0;
      }
      // When the device is lost, all sounds are stopped, the code waits 3 seconds on the listener
      // thread, then restarts that sound as an endless loop.
      if(event == PlayerListener.DEVICE_UNAVAILABLE)
      {
        // retry after 3 seconds
        try
        {
          stopAll();
          Thread.sleep(3000);
          playSoundWithRepeat(index, -1, true);
        }
        catch (Exception ee)
        {
          return;
        }
      }

    }
    catch (Exception e)
    {
      log("Error: playerUpdate()");
      e.printStackTrace();
    }
  }

  /**
   * Plays the sound based on the associated index.
   */
  public final void playSound(int index, int noOfLoop)
  {
    playSoundWithRepeat(index, noOfLoop, false);
  }

  /**
   * Plays the sound based on the associated index.
   */
  public final void playSoundWithRepeat(int index, int times, boolean bRepeat)
  {
    try
    {
      // don't play if current sound is already being played
      if(!bRepeat)
      {
        // Unless bRepeat is set, a sound already marked as playing is not restarted.
        if(playingStates[index][stateIndex]==1)
          return;
      }

      if(bRepeat)
      {
        // Each playTrackOnce call plays the sound and at once stops it again; after three of these
        // the real player is started.
        for(int i=0;i<3;i++)
        {
          playTrackOnce(index);
        }
        startPlayer(index, times);
      }
      else
        startPlayer(index, times);

    }
    catch (Exception e)
    {
      log("Error: playSound()");
      e.printStackTrace();
    }
  }

  private final void startPlayer(int index, int times)
  {
    try
    {
      // stops all players
      stopAll();
      //create bytearray input stream containing the audio data
      ByteArrayInputStream byteOut = new  ByteArrayInputStream(ringTones[index]);
      //create player from the audio data
      players[index] = Manager.createPlayer(byteOut, "audio/midi");
      //realize the player
      players[index].realize();
      players[index].prefetch();
      //set loop  time=-1 for infinite loop
      players[index].setLoopCount(times);
      players[index].addPlayerListener(this);
      // The flag is set before start(), so stopAll also closes a player whose STARTED event has
      // not arrived yet.
      playingStates[index][stateIndex]=1;
      players[index].start();
    }
    catch (Exception e)
    {
      log("Error: play()");
      e.printStackTrace();
    }
  }

  public final void playTrackOnce(int index)
  {
    try
    {
      ByteArrayInputStream byteOut = new  ByteArrayInputStream(ringTones[index]);
      //create player from the audio data
      players[index] = Manager.createPlayer(byteOut, "audio/midi");
      //realize the player
      players[index].realize();
      players[index].prefetch();
      players[index].setLoopCount(1);
      players[index].addPlayerListener(this);
      players[index].start();
      playingStates[index][stateIndex]=1;

      // This stops the player just created as well, since its flag was set to 1 above.
      stopAll();
    }
    catch (Exception e)
    {
      log("Error: loadAndUnloadSOund()");
      e.printStackTrace();
    }
  }

  /**
   * Closes all the player playing the sounds.
   */
  public final void stopAll()
  {
    // stops all players
    for (int i = 0; i < players.length; i++)
    {
      try
      {
        if (players[i] != null)
        {
          // Only players flagged as playing are closed; the flag is reset to 0 for every slot
          // either way.
          if(playingStates[i][stateIndex]==1)
          {
            players[i].removePlayerListener(this);
            players[i].deallocate();
            players[i].stop();
            players[i].close();
            players[i] = null;
          }
        }
      }
      catch (Exception e)
      {
      }
      //playing states=0--stopped
      playingStates[i][stateIndex]=0;
    }
  }

  /**
   * Loads a sound resource from the JAR file; returns null on failure.
   */
  public final byte[] loadResource(String name)
  {
    // loads the sound data from the jar
    byte[] sound = null;
    try
    {
      InputStream in = getClass().getResourceAsStream(name);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Reads one byte at a time up to end of stream; a missing resource gives a null stream, and
      // the caught exception makes the result null.
      int ch = in.read();

      while (ch >= 0)
      {
        bytes.write(ch);
        ch = in.read();
      }

      sound = bytes.toByteArray();
      in.close();
    }
    catch (Exception e)
    {
    }
    return sound;
  }


  public final void log(Object o)
  {
    System.out.println(o);
  }
}
