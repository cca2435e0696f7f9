/*
 * Interface that combines the raw List type with ItemSource and adds no members of its own.
 */
package unnamed;

import java.util.List;

public interface ItemList extends List, ItemSource {
}
