/*
 * Component that holds children, which can be appended, removed and listed, with one child
 * reported as first.
 */
package app.window;

import java.util.List;

public interface WindowGroup extends Component
{
	void appendChild(final Component child);
	
	void removeChild(final Component child);
	
	Component getFirstChild();
	
	List getChildren();
}
