/*
 * Standalone entry point that only prints a greeting.
 */
package selvoza.core.graphics;

@Deprecated
class JRunner {
    public JRunner() {
    }

    public static void main(String[] args) {
        System.out.println("Hello world!");
    }
}
