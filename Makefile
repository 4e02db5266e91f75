JDK := $(dir $(realpath $(shell which javac)))..

test: target/libgojni.so
	javac -d target src/main/java/go/mantle/*.java stubs/go/*.java
	java -ea -Djava.library.path=target -cp target src/test/java/go/mantle/MantleTest.java 2>target/stderr \
	  || { cat target/stderr; false; }

target/libgojni.so: stubs/mantle.c
	mkdir -p target
	gcc -shared -fPIC -I$(JDK)/include -I$(JDK)/include/linux -o $@ $<
