#!/usr/bin/env bash
# Stand-in for the resolver tool, another program that SWARLauncher runs as
# ~/.buildbox/SWARResolver.sh SPEC CHECKSUM (CHECKSUM is - when there is none).
# It resolves SPEC, Maven coordinates groupId:artifactId:version, to that jar in the
# local Maven repository ($M2_REPO, else ~/.m2/repository), checks its SHA-1 unless
# CHECKSUM is -, and prints the jar's path; on a missing jar or a mismatch it prints
# no path, says so on standard error and exits 1.
IFS=: read -r group artifact version <<<"$1"
jar=${M2_REPO:-$HOME/.m2/repository}/${group//.//}/$artifact/$version/$artifact-$version.jar
if [ ! -f "$jar" ]; then
	echo "SWARResolver: no jar for $1: $jar" >&2
	exit 1
fi
if [ "${2:--}" != - ] && [ "$(sha1sum < "$jar" | cut -d ' ' -f 1)" != "$2" ]; then
	echo "SWARResolver: SHA-1 of $jar is not $2" >&2
	exit 1
fi
echo "$jar"
