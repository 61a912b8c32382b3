import com.nokia.mid.sound.Sound;

public final class SoundPlayer {
	
	
	
	/** Número de sonidos */
	private static int count;
	
	/** Última prioridad recibida */
	private static int lastPriority;
	
	
	public static int volume = 64;
	
	
	/** Sonidos de efecto */
	private static Sound[] sounds;
	
	/** Sonido actualmente en juego */
	private static Sound current = null;
	

	
	public static void load(String[] fileNames) {			
		count = fileNames.length;
		sounds = new Sound[count];
		for (int i = 0; i < count; i++) {			
			if (fileNames[i] == null) continue;			
			byte[] sound = GameCore.readResourceBytes(fileNames[i]);			
			// Null names and failed loads leave the slot null; play then skips it.
			if (sound != null) sounds[i] = new Sound(sound, 1);
		}
	}////// load sounds //////////
	
	
	
	/**
     * Reproduce un sonido.
     * Previamente habrá tenido que ser cargado.
     * 
     * @param index			Indice del sonido (posición dentro del array)	
     * @param priority		Prioridad del efecto
     * @param repeat		Indica si lo quiere repetir indefinidamente
     */
	protected final static void play(int index, int priority, boolean repeat) {		
		// Priorities are compared modulo volume: with 64, priority 70 becomes 6. volume must not
		// be zero.
		priority %= volume;		
		if (!GameCore.inputLocked) return;		
		Sound sound = sounds[index];
		// A missing sound still passes the priority test but plays nothing and leaves the current
		// sound running.
		boolean isOK = sound != null;		
		// No interrumpe un sonido en curso con un valor de prioridad mayor
		if (priority <= lastPriority || current == null ||
				0 != current.getState())
		{
			if (isOK == true) {				
				if (current != null) {
					current.stop();
					current = null;
				}				
				current = sound;				
				// Loop count 0 repeats indefinitely, 1 plays once.
				int loop = 1;				
				if (repeat) 
					loop = 0;				
				current.play(loop);
				lastPriority = priority;
			}
		}
	}////// play //////////
    
    
    
    /**
     * Finaliza el sonido en caso de estar reproduciéndose.
     */
    public final static void stop() {
    	try {
            if (null != current) {
            	current.stop();
            }
        } catch (Throwable t) {}
    	// Cleared even when stop throws, so the next play never waits on it.
    	current = null;
    }
	
	

}////// SoundPlayer ///////////
