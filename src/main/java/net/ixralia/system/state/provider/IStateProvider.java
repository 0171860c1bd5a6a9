package net.ixralia.system.state.provider;

/**
 * Tells whether this installation is being cloned.
 */
public interface IStateProvider {

	public enum CloningState {
		CLONING, NOT_CLONING
	}

	public CloningState state();

}
