	/**
	 * Lets k.callback() be passed wherever a Runnable is expected.
	 */
	public final class CallbackTask
	implements Runnable {
		private CallbackTask() {
		}

		public CallbackTask(k canvas) {
		}

		public final void run() {
			k.callback();
		}
	}
