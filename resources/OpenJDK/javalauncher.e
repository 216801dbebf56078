-- Root class of a translated program: turns the command line into the Java String[]
-- and calls the static main (String[]) of the main class.
class
	JAVALAUNCHER

inherit
	ARGUMENTS

create
	make

feature

	make
			-- Run the main class's main with the command line arguments.
		local
			l_args: JAVA_ARRAY [JAVA_LANG_STRING]
			i: INTEGER_32
		do
			create l_args.make (argument_count)
			from
				i := 1
			until
				i > argument_count
			loop
				l_args.put (create {JAVA_LANG_STRING}.make_java_lang_string_array_character_32 (create {JAVA_ARRAY [CHARACTER_32]}.make_from_string (argument (i))), i - 1)
				i := i + 1
			end
			(create { #_STATIC }).method_main (l_args)
		end

end
