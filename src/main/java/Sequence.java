/**
 * Información indexada sobre una secuencia de frames.
 * Se accede mediante la asignación a AnimationPlayer.
 */
final class Sequence {
	
	
	/** Secuencias de frames */
	public int[] frames = null;
	
	/** Etiquetas de frames */
	public String[] labels = null;

	/** Nombre de la secuencia */
	private String name;
	
	/** Retardo entre frames */
	private int delay;
	
	/** Tipo de animación del final */
	private int ticks;

	
	
	/**
	 * Constructor.
	 * 
	 * @param name		Nombre de la secuencia
	 */
	public Sequence(String name) {
		super();
		this.name = name;
		// Defaults are a 100-tick delay and end mode 0, which hands over to the player's end
		// sequence.
		this.delay = 100;
		this.ticks = 0;
	}////// Sequence //////
	
	
	public final void setDelay(final int delay) { this.delay = delay; }	
	public final int getDelay() { return delay; }	
	public final String getName() { return name; }
	/**
	 * End mode as read by AnimationPlayer: 0 jumps to the end sequence, 1 restarts at frame 0, 2
	 * holds the last frame.
	 */
	public final void setTicks(final int ticks) { this.ticks = ticks; }	
	public final int getTicks() { return ticks; }
	
	
}///// Sequence /////////
