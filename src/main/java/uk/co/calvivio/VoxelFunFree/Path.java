package uk.co.calvivio.VoxelFunFree;

/**
 * An edge of the spanning tree between two special nodes.
 */
public class Path {

	/**
	 * Set once in the constructor; there are no setters.
	 */
	private int startNode, endNode, cost;

	public Path(int startNode, int endNode, int cost) {
		this.startNode = startNode;
		this.endNode = endNode;
		this.cost = cost;
	}

	public int getStartNode() {
		return startNode;
	}

	public int getEndNode() {
		return endNode;
	}

	public int getCost() {
		return cost;
	}
}
