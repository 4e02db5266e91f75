JDK := $(dir $(realpath $(shell which javac)))..

test:
	javac -d target src/main/java/go/mantle/*.java stubs/go/*.java
	gcc -shared -fPIC -I$(JDK)/include -I$(JDK)/include/linux -o target/libgojni.so stubs/mantle.c
	java -ea -Djava.library.path=target -cp target src/test/java/go/mantle/MantleTest.java 2>target/stderr \
	  || { cat target/stderr; false; }
	grep -q 'Error: shown' target/stderr && ! grep -q hidden target/stderr
