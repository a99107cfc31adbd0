/*
 * Stand-in for the mongod server binary that the real app ships in its assets, one build per CPU.
 * MongoDB itself is not rebuilt here: this program only acts towards the app as the server does.
 * It prints a start line with its pid and each option it was given, checks that --dbpath names a
 * directory, and then either repairs (--repair: one line, exit 0) or runs until SIGINT or SIGTERM,
 * printing debug lines with -vv. It opens no network port and stores nothing.
 */
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

int main(int argc, char **argv) {
    const char *dbpath = NULL;
    int repair = 0, verbose = 0;
    struct stat st;
    sigset_t stop;
    int sig;

    setvbuf(stdout, NULL, _IOLBF, 0);
    printf("mongod stand-in starting: pid=%d\n", (int) getpid());
    for (int i = 1; i < argc; i++) {
        printf("option: %s\n", argv[i]);
        if (strcmp(argv[i], "--dbpath") == 0 && i + 1 < argc)
            dbpath = argv[i + 1];
        else if (strcmp(argv[i], "--repair") == 0)
            repair = 1;
        else if (strcmp(argv[i], "-vv") == 0)
            verbose = 1;
    }
    if (dbpath == NULL || stat(dbpath, &st) != 0 || !S_ISDIR(st.st_mode)) {
        printf("error: data directory %s not found, terminating\n", dbpath ? dbpath : "(none)");
        return 100;
    }
    if (verbose)
        printf("debug: dbpath %s is a directory\n", dbpath);
    if (repair) {
        printf("repaired dbpath %s\n", dbpath);
        return 0;
    }

    /* A signal ignored by the parent stays ignored here, and sigwait would never see it. */
    signal(SIGINT, SIG_DFL);
    signal(SIGTERM, SIG_DFL);
    sigemptyset(&stop);
    sigaddset(&stop, SIGINT);
    sigaddset(&stop, SIGTERM);
    sigprocmask(SIG_BLOCK, &stop, NULL);
    printf("ready: waiting until SIGINT or SIGTERM\n");
    sigwait(&stop, &sig);
    if (verbose)
        printf("debug: got signal %d\n", sig);
    printf("shutting down on signal %d\n", sig);
    return 0;
}
