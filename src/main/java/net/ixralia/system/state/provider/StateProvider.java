package net.ixralia.system.state.provider;

/**
 * Holds the {@link IStateProvider} that the program puts in place. With none in place the
 * installation is not cloning.
 */
public class StateProvider {

	private static volatile IStateProvider provider;

	private StateProvider() {
	}

	public static void setProvider(IStateProvider stateProvider) {
		provider = stateProvider;
	}

	public static IStateProvider.CloningState state() {
		IStateProvider current = provider;
		return current == null ? IStateProvider.CloningState.NOT_CLONING : current.state();
	}

}
