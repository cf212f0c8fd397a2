// Build tool: rewrites pre-androidx AARs (android.support.* references) to androidx with Jetifier.
// Usage: java -cp <jetifier-processor class path> build/Jetify.java <in dir> <out dir>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> files = new HashSet<>();
        for (File in : new File(args[0]).listFiles()) {
            files.add(new FileMapping(in, new File(args[1], in.getName())));
        }
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null);
        processor.transform2(files, true, false);
    }
}
