// Stand-in for the valvadex agent: a marker, which the weaver replaces.
package valvadex.agent.api.weaving;

public class OriginMethod {

	public static Object call() {
		throw new IllegalStateException("not woven");
	}
}
