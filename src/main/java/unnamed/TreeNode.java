package unnamed;

// 树节点
public final class TreeNode {
    public int loopCount;
    public TreeNode next;
    public TreeNode child;
    public short type;
    public int[] values;
    public Cell[] cells;
    public boolean locked;
    public boolean active;
    public short volume;
    public TreeNode[] children;
    public Cell firstCell;
    public Cell lastCell;
    public short index;
    public TreeNode() {}

    /**
     * Type 1 builds a root: it registers itself as GameContext.context.root and creates a type-3
     * sibling and one type-0 child.
     */
    public TreeNode(int t) {
        type = (short)t;
        switch (t) {
            case 1:
                children = null;
                volume = 255;
                next = new TreeNode(3);
                index = GameContext.nextIndex(this);
                GameContext.context.root = this;
                TreeNode[] arr = new TreeNode[1];
                for (int i = 0; i <= 0; i++)
                    arr[i] = new TreeNode(0);
                children = arr;
                break;
            case 3:
                // GameContext.cellCount must already be set, since both arrays are sized from it at
                // construction.
                cells = new Cell[GameContext.cellCount];
                values = new int[GameContext.cellCount];
                break;
            case 2:
                volume = 255;
                break;
            // Every type other than 1, 2 and 3 gets a type-2 child with volume 255.
            default:
                child = new TreeNode(2);
                break;
        }
    }
}
