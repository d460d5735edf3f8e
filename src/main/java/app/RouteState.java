package app;

/**
 * The audio output route the player reports on its state bus (state_route).
 */
public final class RouteState {
	/** The route as the output reports it. */
	public static final class Info {
		/** Bit 0: Bluetooth absolute volume. */
		public static final int FLAG_BT_ABS_VOLUME = 1;

		public final int flags;

		public Info(int flags) {
			this.flags = flags;
		}
	}

	public static final RouteState EMPTY = new RouteState(new Info(0));

	public final Info info;

	public RouteState(Info info) {
		this.info = info;
	}
}
