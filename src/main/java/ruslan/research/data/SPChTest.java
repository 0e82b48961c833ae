/*
 * Declares an empty public class with no fields or methods.
 */
package ruslan.research.data;

public class SPChTest {

}//class
