	/**
	 * Lets MainCanvas.musicLoop() be passed wherever a Runnable is expected.
	 */
	public final class CallbackTask
	implements Runnable {
		private CallbackTask() {
		}

		public CallbackTask(MainCanvas canvas) {
		}

		public final void run() {
			MainCanvas.musicLoop();
		}
	}
